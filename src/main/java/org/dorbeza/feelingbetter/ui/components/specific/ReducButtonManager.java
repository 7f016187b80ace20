/*
 * Builds a Swing panel of reduction toggles and works out the amount left to pay after the
 * selected reductions. Reduction rows arrive asynchronously: updateReducs (also run by
 * tableChanged) submits a select, and consume resets the state, makes a checkbox for each
 * cumulative reduction and a grouped radio button for each non-cumulative one, then lays out the
 * panel. Changing the pupil or product, or clicking any toggle, reruns applicability and the price
 * calculation, which sets montant and reducStr. The fixed "Manuel" radio switches to manual mode,
 * where the amount comes from the editable text field instead.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.Pair;
import org.dorbeza.feelingbetter.model.ReducSmart;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.ProduitDesc;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.components.ViewProvider;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class ReducButtonManager implements ViewProvider, Iterable<JToggleButton>, ComponentFactory.NVM<String>, ActionListener, QueryConsumer<ResultSet>, TableView.QueryTableListener {
	private static final String REDUC_SEP = " - ";
	/**
	 * Orders pairs by one integer key, so the TreeSet iterates, and reductions are applied, with
	 * non-cumulative ones first, then by rounding step, then by id, with the button hash as a last
	 * tiebreak; pairs with equal keys count as duplicates.
	 */
	private static final Comparator<Pair<ReducSmart, JToggleButton>> comparator = new Comparator<Pair<ReducSmart, JToggleButton>>() {
		@Override
		public int compare(Pair<ReducSmart, JToggleButton> o1,
				Pair<ReducSmart, JToggleButton> o2) {
			return toInt(o1) - toInt(o2);
		}
		private int toInt(Pair<ReducSmart, JToggleButton> o) {
			// The remainder keeps the sign of hashCode, so this term lies between -999 and 999.
			return priority(o.getFirst())*1000 + o.getSecond().hashCode() % 1000;
		}
		private int priority(ReducSmart r) {
		        // Expects arrondi to be non-null. Example: cumulable with arrondi 0.05 gives pri
		        // 105, and with id 3 the priority is 10503, so the key is 10503000 plus the hash
		        // term.
		        int pri = (r.cumulable?100:0) + (int)(r.arrondi.floatValue()*100);
			return 100*pri + (r.id_reduction==null?0:r.id_reduction);
		}
	};
	/**
	 * Shared select for the reduction table; submitting it with this instance routes the rows to
	 * consume.
	 */
	private static final QueryParams.SelectParams rSelect = new QueryParams.SelectParams(Query.reductionS);
	/**
	 * These buttons belong to this instance; reset re-adds them to each new group.
	 */
	private final JRadioButton aucuneReducButt = new JRadioButton("Aucune");
	private final JRadioButton customMontantButt = new JRadioButton("Manuel");
	private final JLabel montantLabel = new JLabel("À payer : ");
	{
		aucuneReducButt.setOpaque(false);
		customMontantButt.setOpaque(false);
	}
	
	/**
	 * Shows the computed amount; only editable while manual mode is on.
	 */
	private final ComponentFactory.VJFormattedTextField<BigDecimal> montantText;
	/**
	 * Last computed or manually entered amount; also rewritten by the text field's "value"
	 * listener.
	 */
	protected BigDecimal montant;
	/**
	 * Manual-mode state as of the last handled action, compared with the Manuel button to detect
	 * when it changes.
	 */
	private boolean customSelected = false;
	private String name = "Reduction";

	// Dynamic GUI objects
	private ButtonGroup nonCumulBG;
	private JComponent reducPane;
	
	// Business objects:
	private Eleve el;
	private ProduitDesc prod;
	protected TreeSet<Pair<ReducSmart, JToggleButton>> rButts;
	/**
	 * Names of the selected reductions joined by "|", empty when none are selected, null in manual
	 * mode.
	 */
	private String reducStr;

	public ReducButtonManager(JComponent reducPane) {
		this.reducPane = reducPane;
		rButts = newReducButtonTree();
		montantText = ComponentFactory.getDecimalField(10);
		montantText.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Fires on user edits and also when updateValue pushes a computed amount.
				montant = (BigDecimal) evt.getNewValue();
			}
		});
		aucuneReducButt.addActionListener(this);
		customMontantButt.addActionListener(this);
		// Any change to the reduction table rebuilds the buttons through tableChanged.
		TableView.reduction.addQueryTableListener(this);
	}
	
	private static TreeSet<Pair<ReducSmart, JToggleButton>> newReducButtonTree() {
		return new TreeSet<Pair<ReducSmart, JToggleButton>>(comparator);
	}
	
	public void setEl(Eleve newEl) {
		Eleve old = el;
		el = newEl;
		// A full reset, which reapplies each cumulative reduction's default for the pupil, happens
		// when the pupil's id changes or either side is null; the same pupil keeps the user's
		// ticks.
		updateApplicable(old == null || el == null || !UIHelper.eq(old.id_personne, el.id_personne));
	}
	
	public void setProd(ProduitDesc newProd) {
		ProduitDesc old = prod;
		prod = newProd;
		if (nonCumulBG != null)
			nonCumulBG.clearSelection(); // Do this regardless of custom selection by the user.
		// A new product keeps existing checkbox ticks where they still apply.
		if (!UIHelper.eq(old, newProd))
			updateApplicable(false);
	}
	
	public void reset() {
		// Old buttons stay in the panel until updateReducPane removes them.
		rButts.clear();
		nonCumulBG = new ButtonGroup(); // New group that always holds the two fixed radio buttons
		nonCumulBG.add(aucuneReducButt);
		nonCumulBG.add(customMontantButt);
	}
	
	public int size() {
		return rButts.size();
	}
	
	public void updateReducs() {
		// Returns at once; results come back through consume.
		rSelect.submit(this);
	}
	
	@Override
    public boolean consume(QueryParams<ResultSet> submitted, ResultSet rs, Exception exc) {
        // State is reset even on error, and the error label is appended without clearing the pane.
        reset();
        if (exc != null) {
            reducPane.add(new JLabel("Erreur inconnue : "+exc));
            return false;
        }
        try {
            while(rs.next()) {
                ReducSmart r = ReducSmart.objectPoolS.get(rs);
                add(r);
            }
            updateReducPane();
        	return true;
        } catch (SQLException e) {
        	UIHelper.logger.logError("Could not update reductions", e);
        	reducPane.add(new JLabel("Erreur inconnue : "+e));
        	return false;
        }
    }

	@Override
	public void tableChanged(TableView.QueryTableEvent e) {
		updateReducs();
	}
	
	private void updateToggles() {
		// Copied first because reset empties rButts; re-adding creates fresh buttons with no
		// selection.
		TreeSet<Pair<ReducSmart, JToggleButton>> oldRButts = new TreeSet<Pair<ReducSmart, JToggleButton>>(rButts);
		reset();
		for (Pair<ReducSmart, JToggleButton> pair : oldRButts)
			add(pair.getFirst());
		updateReducPane();
	}
	
	protected static String toPercent(float val) {
		// Truncates: 0.155 gives 15.5, shown as "15%".
		return ((int)(val*100)) +"%";
	}
	
	private void add(ReducSmart r) {
		JToggleButton b;
		if (r.cumulable) {
			b = new JCheckBox();
		} else {
			b = new JRadioButton();
			// The shared group lets at most one of the non-cumulative reductions, Aucune and
			// Manuel be selected.
			nonCumulBG.add(b);
		}
		b.setText(r.nom_reduction+REDUC_SEP+toPercent(r.val.floatValue()));
		b.addActionListener(this);
		// A pair with the same comparator key as an existing one is refused and never displayed.
		if (!rButts.add(Pair.of(r, b)))
			UIHelper.logger.logWarning("Duplicate Reduction "+b.getText(), null);
		System.out.println("Adding "+b.getText()+"|"+size());
	}
	
	private static final int TOGGLES_BY_ROW = 4;
	private void updateReducPane() {
		reducPane.removeAll();
		// One row per four of Aucune plus the toggles, rounded up, plus one row for the manual
		// controls; with 5 toggles, (5+1+3)/4 = 2, so 3 rows.
		int rows = 1+(size()+1+(TOGGLES_BY_ROW-1))/TOGGLES_BY_ROW;
		reducPane.setLayout(new GridLayout(rows, TOGGLES_BY_ROW));
		reducPane.add(aucuneReducButt);
		for (JToggleButton jcb : this) {
			System.out.println("Displaying "+jcb.getText());
			jcb.setOpaque(false);
			reducPane.add(jcb);
		}
		// Pads with empty labels to the end of the row so Manuel starts a fresh row; 6 components
		// get 2 blanks.
		for (int n = reducPane.getComponentCount(); n%TOGGLES_BY_ROW != 0; ++n) {
			System.out.println("ane has childs "+n+" and rws "+rows);
			reducPane.add(new JLabel());
		}
		reducPane.add(customMontantButt);
		reducPane.add(montantLabel);
		reducPane.add(montantText);
		montantText.setEditable(false);
		// Needs reducPane to already have a parent.
		reducPane.getParent().doLayout();
		// Passes false so current ticks are kept rather than reset to the pupil defaults.
		updateApplicable(false);
	}
	
	/**
	 * Iterates over the list of reductions and enables those applicable to the current product.<br/>
	 * Non-cumulative reductions are deselected; when <code>reset</code> is true, cumulative ones are selected
	 * if they must be applied to <code>el</code>, otherwise they keep their selection while applicable.
	 */
	private void updateApplicable(boolean reset) {
		for (Pair<ReducSmart, JToggleButton> pair : rButts) {
			ReducSmart r = pair.getFirst();
			JToggleButton jtb = pair.getSecond();
			boolean applicableTo = r.isApplicableTo(prod);
			// Each radio clears the whole group, so afterwards no radio is selected, Aucune
			// included.
			if (jtb instanceof JRadioButton)
				nonCumulBG.clearSelection();
			else
				jtb.setSelected(applicableTo && (reset?r.mustBeAppliedTo(el, prod):jtb.isSelected()));
			jtb.setEnabled(applicableTo);
		}
		// Clearing the group also deselects Manuel, which ends manual mode.
		if (customSelected && !customMontantButt.isSelected()) {
			customSelected = false;
			montantText.setEditable(false);
		}
		updateValue();
	}

	@Override
	public Iterator<JToggleButton> iterator() {
		// Yields the buttons in comparator order; removal is refused so rButts stays in step with
		// the panel.
		return new Iterator<JToggleButton>() {
			Iterator<Pair<ReducSmart, JToggleButton>> it;
			{
				it = rButts.iterator();
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
			@Override
			public JToggleButton next() {
				return it.next().getSecond();
			}
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}
		};
	}

	/**
	 * @return The string representing the current value of the reduction multiselect.
	 */
	@Override
	public String getValue() {
		// Turns the empty string used for "no reduction" into null.
		return UIHelper.emptyToNull(reducStr);
	}
	
	/**
	 * @return The value for the current reduction in a key value pair. <br/>
	 * The key is the amount of money to be paid if the reduction is set to that specific value.<br/>
	 * The value is the string representing the selected reductions.
	 * @see #getValue()
	 */
	public Pair<BigDecimal, String> getReducValue() {
		return Pair.of(montant, reducStr);
	}

	private void updateValue() {
		// With no product the base amount is zero.
		updateValue(prod == null ? new BigDecimal(0) : prod.prix);
	}
	
	/**
	 * Calcule la valeur totale correspondant à :<br/>
	 * &nbsp; &nbsp; La somme de <code>montantWithoutRedux</code> pour la première réduction.<br/>
	 * &nbsp; &nbsp; La valeur restante pour chacune des réductions suivantes.
	 * 
	 * @param montantWithoutRedux
	 *            raw montant, i.e. somme des facturables - sans réduction.
	 */
	private void updateValue(BigDecimal montantWithoutRedux) {
		if (customSelected) {
			BigDecimal value = montantText.getValue();
			// In manual mode the field's amount is taken as is, or zero when empty, and no
			// reduction names are recorded.
			montant = value == null ? new BigDecimal(0) : value;
			reducStr = null;
			return;
		}
		System.out.println("Computing price for "+montantWithoutRedux);
		StringBuilder reducSB = new StringBuilder();
		montant = montantWithoutRedux;
		// Each selected reduction applies to what is left after the earlier ones: 100 with 0.1
		// then 0.2 gives 90, then 72.
		for (Pair<ReducSmart, JToggleButton> e : rButts) {
			if (e.getSecond().isSelected()) {
				ReducSmart reduc = e.getFirst();
				reducSB.append("|").append(reduc.nom_reduction);
				montant = montant.subtract(montant.multiply(reduc.val));
				BigDecimal pas = reduc.arrondi;
				if (pas != null && pas.signum() > 0) {
					try {
						UIHelper.logger.log("applying "+reduc.nom_reduction+" to montant="+montant+": pas="+pas+", arrondi="+montant.remainder(pas));
						// Drops the remainder, taking the amount to a multiple of pas toward zero:
						// 72.30 with pas 0.5 becomes 72.0. If this fails, the reduced but
						// unrounded amount is kept.
						montant = montant.subtract(montant.remainder(pas));
					} catch (ArithmeticException exc) {
						UIHelper.logger.logError("Dividing "+montant+" by "+pas, exc);
						Dialogs.failureDialog(reducPane, "Erreur lors du calcul de la réduction '"+reduc.nom_reduction+"', veuillez ajuster le montant manuellement.", "Erreur d'arrondi", null);
					}
				}
			}
		}
		// Drops the leading separator: "|A|B" becomes "A|B".
		reducStr = reducSB.length() == 0 ? "" : reducSB.substring(1);
		montantText.setValue(montant);
	}

	@Override
	public void setValue(String o) {
		throw new UnsupportedOperationException();
	}

	@Override public String getName() { return name; }
	@Override public void setName(String name) { this.name = name; }

	public boolean isCustom() {
		return customSelected;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() instanceof JToggleButton) {
			// Every toggle action reaches here; Manuel's state is compared with the flag to detect
			// entering or leaving manual mode. Entering disables every checkbox, and leaving
			// enables them all again.
			if (customMontantButt.isSelected() != customSelected) {
				customSelected = !customSelected;
				System.out.println("CUSTOM="+customSelected);
				boolean selectCumul = !customSelected;
				for (JToggleButton jtb : this)
					if (jtb instanceof JCheckBox)
						jtb.setEnabled(selectCumul);
				montantText.setEditable(customSelected);
			}
			// The price is recalculated after every toggle action.
			updateValue();
		}
	}
	@Override
	public JComponent getView() { return reducPane; }
}
