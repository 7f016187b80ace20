/*
 * A field whose value is the number under which a quote or invoice is saved. Before the document
 * exists in the database, the value is assembled from an editable text field, the month and year,
 * a zero-padded sequence number fetched asynchronously, a slash and the selected type. Setting a
 * non-null value switches the view to a single label that shows it. Edits to any assembled part
 * fire a "value" property change carrying the previous and the new string.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.DevisFactureHelper;
import org.dorbeza.feelingbetter.ui.components.ViewProvider;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Combine le système du DevisFactureHelper avec une interface utilisateur.
 * Le but de ce composant est de spécifier le numéro auquel le
 * devis/facture sera sauvegardé.
 *
 */
public class DevisFactureNum extends
		ComponentFactory.SimpleNVMC<String> implements ViewProvider,
		ComponentFactory.InitialUpdate, QueryConsumer<ResultSet>,PropertyChangeListener {
	
	/**
	 * The lowest number allowed; missing or smaller query results are raised to it.
	 */
	private static final Integer DEVIS_FACTURE_START_NUMBER = 1;
	/**
	 * Formats the month and year framed by slashes, which serve as separators in the assembled
	 * value.
	 */
	private static final DateFormat monthYear = new SimpleDateFormat("/MM/yy/");
	private DevisFactureHelper.DF df;
	/**
	 * Selects the layout: false shows the assembled parts, true shows only simpleLabel with the
	 * stored value.
	 */
	private boolean existsInDB;//si l'objet a été créé ou pas encore. détermine le layout
	//labels
	private JComponent view;
	private JLabel simpleLabel = new JLabel();//pour quand le devis/facture a déjà été créé
	private ComponentFactory.VJTextField persTxt;
	/**
	 * Formatted once, when the component is built.
	 */
	private JLabel dateLbl = new JLabel(monthYear.format(new Date()));
	/**
	 * Pads the number to three digits: 7 gives "007", 42 gives "042", and 123 stays "123". With no
	 * value the text is null.
	 */
	private ComponentFactory.VJLabel<Integer> numLbl = new ComponentFactory.VJLabel<Integer>(DEVIS_FACTURE_START_NUMBER){public JComponent getView(){return null;};public String getText(){return getValue()==null?null: (getValue()<10? "00" : getValue()<100 ? "0" : "") +getValue();}};
	private JLabel dotLbl = new JLabel("/");
	private JComboBox<String> typeCombo = new JComboBox<String>(DevisFactureHelper.getTypes());
	/**
	 * The value last announced, sent as the old value of the next change event.
	 */
	private Object oldValue;
	
	public DevisFactureNum(DevisFactureHelper.DF df) {
		super();
		if(df == null) throw new IllegalArgumentException();
		this.df=df;
		existsInDB = false;
		view = Box.createHorizontalBox();
	}
	
	/**
	 * if !existsInDB, creates ui with persTxt etc. 
	 * otherwise just a simpleLabel
	 *
	 */
	private void createUI() {
		// Listeners are attached only on the first call, when persTxt is built; later calls only
		// rebuild the view.
		if(persTxt==null) {
			this.persTxt = new ComponentFactory.VJTextField() {
				@Override
				public Color getBackground() {
					// Turns the background orange while the text is empty, marking the field as
					// still required.
					return getDocument() != null
							&& UIHelper.emptyToNull(getText()) == null ? Color.ORANGE
							: super.getBackground();
				}
			};
			persTxt.setColumns(3);
			numLbl.addPropertyChangeListener(this);
			persTxt.addPropertyChangeListener("value", this);
			typeCombo.addActionListener(e -> valueChanged());
		}
		view.removeAll();
		if (!existsInDB) {
			for(JComponent c : Arrays.asList(persTxt,dateLbl,numLbl,dotLbl,typeCombo))
				view.add(c);
		} else view.add(simpleLabel);
		// The view must already sit in a container, or getParent() returns null here.
		view.getParent().doLayout();
	}

	@Override
	public JComponent getView() {
		return view;
	}

	@Override
	public void initialUpdate() {
		createUI();
		updateNum();
	}
	
	public void updateNum() {
		UIHelper.logger.log("In "+ df +"Num: updating num.");
		DevisFactureHelper.getNextNum(df).submit(this);
	}

	@Override
	public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc) throws SQLException {
		if (exc != null)
			return false;
		// first(), not next(): two numbers asked at once share the cached statement's result set.
		if (!result.first())
			throw new NullPointerException("Got no rows.");
		Integer newNumInt = result.getInt(1);
		// getInt returns 0 for SQL NULL, so wasNull separates a real 0 from a missing value. Both
		// 0 and null then become 1.
		if (result.wasNull())
			newNumInt = null;
		if (newNumInt == null || newNumInt < DEVIS_FACTURE_START_NUMBER)
			newNumInt = DEVIS_FACTURE_START_NUMBER;

		numLbl.setValue(newNumInt);
		return true;
	}
	
	public ComponentFactory.NVMC<Integer> getNumNVM() {System.err.println("IN DFNum "+df+" getNumNVM()="+numLbl.getValue());return numLbl;}
	
	public Integer getNumInt() {
		return numLbl.getValue();
	}
	
	public void setNumInt(Integer newNum) {
		numLbl.setValue(newNum);
	}

	//GETTER/SETTER POUR PATTERN "PERSONNE-DATE-NUM"
	@Override
	public String getValue() {
		// Once stored, the label text is the value and the assembled parts are ignored.
		if(existsInDB) {
			UIHelper.logger.logError("In DFNum "+df+" ===Already in db====",null);
			return simpleLabel.getText();
		}
		// An empty text field makes the whole value null, so a partial number counts as no value.
		if (UIHelper.emptyToNull(persTxt.getText()) == null)
			{System.err.println("In DFNum "+df+" getValue returning null!!!!"); return null;}
		else {
			System.err.println("In DFNum "+df+" getValue returning "+persTxt.getText()+dateLbl.getText()+numLbl.getText()+dotLbl.getText()+typeCombo.getSelectedItem());
			// For example, text "AB" and number 7 give "AB", then the month-year label, then
			// "007", "/" and the selected type.
			return persTxt.getText() + dateLbl.getText() + numLbl.getText()
 + dotLbl.getText()
 + typeCombo.getSelectedItem();
		}
	}
	@Override
	public void setValue(String o) {
		UIHelper.logger.logWarning("setValue "+o, null);
		boolean oldExistsInDB =existsInDB;
		// Any non-null string means the document exists; null returns to assembling a new number.
		existsInDB = o!=null;
		// The view is rebuilt only when the mode changes. Setting the same stored value again
		// returns early, with no event.
		if(oldExistsInDB!=existsInDB) {
			createUI();
		} else if(existsInDB && UIHelper.eq(o, getValue()))return;
		if(existsInDB) {UIHelper.logger.log("In "+df+"Num: setting simple label "+o);
			simpleLabel.setText(o);
		} else updateNum();
		// An event fires only when the shown value differs from the argument; after setValue(null)
		// with text present, getValue is non-null, so it fires.
		if (!UIHelper.eq(o, getValue())) {
			valueChanged();
		}
	}
	protected void valueChanged() {
		Object value = getValue();
		pcs.firePropertyChange("value", oldValue, value);
		oldValue = value;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		valueChanged();
	}
}
