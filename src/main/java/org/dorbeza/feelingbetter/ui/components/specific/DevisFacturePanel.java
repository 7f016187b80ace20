/*
 * Shares one lazily built modal dialog that shows a Devis form and a Facture form side by side for
 * one person, each keyed by a combo box on its id column. get creates the singleton on its first
 * call. setPersonne builds the UI and forms on its first call, then pushes the person id into both
 * forms and both combos. CreateDevisFactureAction opens the dialog from a selected table row,
 * blocks while the modal dialog is up, then writes any changed Devis or Facture id back to that
 * row. ExportAction saves one form and runs its detail query to generate the document. The forms
 * and combos arrays are indexed by DF ordinal, so both sides share that order.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import static org.dorbeza.feelingbetter.model.DevisFactureHelper.generateDF;
import static org.dorbeza.feelingbetter.ui.generic.UIHelper.eq;
import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource.SimpleSelect;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer.SelectConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams.SelectParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.DevisFactureHelper.ColMapRS;
import org.dorbeza.feelingbetter.model.DevisFactureHelper.DF;
import org.dorbeza.feelingbetter.model.autogen.Devis;
import org.dorbeza.feelingbetter.model.autogen.Facture;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.components.DBForm;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.InitialUpdate;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.NVMC;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.NVMCV;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.SimpleNVMC;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.ValueModel;
import org.dorbeza.feelingbetter.ui.generic.GenericAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.GenericIcons;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class DevisFacturePanel implements InitialUpdate, PropertyChangeListener {
	/**
	 * Saves one side's form, then loads that record's detail rows and hands them to generateDF; it
	 * is its own query consumer, so the result comes back to consume.
	 */
	protected class ExportAction extends MyAbstractAction implements SelectConsumer {
		DF df;
		public ExportAction(DF df) {
			super("Générer", Icons.app_open, null, -1);
			this.df = df;
		}
		public void actionPerformed(ActionEvent e) {
			// Read before saving: a null here means the combo held no existing record, so the id
			// that save returns is used instead.
			Integer id = combos[df.ordinal()].getValue();
			// Saved first, so the document shows the values typed; a new record gets its id here.
			int saved = forms[df.ordinal()].save(); // update the rows in db
			if (id == null && saved < 0) return; // not recorded, and the form told why
			// Queries detail rows for the chosen id: the combo's id when set, otherwise the
			// non-negative id that save returned for the new record.
			new SelectParams(new SimpleSelect(df+"Detail", df.getDetailQuery()),
						id != null ? id : saved)
					.submit(this);
		}
		@Override
		public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc) throws SQLException {
			if (exc != null) { return false; }
			// Runs only after the detail select succeeded; on an exception it returns false, so
			// nothing is generated.
			generateDF(df, new ColMapRS(result));
			return true;
		}
	}
	/**
	 * Sets the person first, which updates each combo's query parameter, and only then selects the
	 * given Devis and Facture ids in the combos.
	 */
	public static DevisFacturePanel get(Component parentOrNull, Integer idPersonne, Integer idDevis, Integer idFacture) {
		DevisFacturePanel dfp = get(parentOrNull, idPersonne);
		dfp.setSelection(idDevis, idFacture);
		return dfp;
	}
	/**
	 * Builds the dialog on the first call only; the window found for that first caller stays its
	 * owner, and later callers' parents are ignored.
	 */
	public static DevisFacturePanel get(Component parentOrNull, Integer idPersonne) {
		Window parent = UIHelper.getWindowForComponent(parentOrNull);
		if (singleton == null) {
			singleton = new DevisFacturePanel(parent);
		}
		singleton.setPersonne(idPersonne);
		return singleton;
	}
	private static DevisFacturePanel singleton;
	// #################################  devis-facture panel  ##################################
	public static class CreateDevisFactureAction extends GenericAbstractAction<QueryTable> {
		private final ValueModel<Integer> getIdPersonne;
		private final DF df;
		public CreateDevisFactureAction(ValueModel<Integer> idPersonne) {
			this(idPersonne, null, null, "Devis/Facture", Icons.facture_add, null, KeyEvent.VK_D);
		}
		public CreateDevisFactureAction(QueryTable source) {
			this(null, source, null, "Devis/Facture", Icons.facture_add, null, KeyEvent.VK_D);
		}
		public CreateDevisFactureAction(QueryTable source, DF df) {
			this(null, source, df, df.name(), Icons.facture_add, null, KeyEvent.VK_D);
		}
		/**
		 * The value model is checked first, then source, to pick the branch in actionPerformed; df
		 * names the only side to show, or null for both.
		 */
		public CreateDevisFactureAction(ValueModel<Integer> idPersonne, QueryTable source, DF df, String text,
				GenericIcons icon, String desc, int mnemonic) {
			super(source, text, icon, desc, mnemonic);
			this.getIdPersonne = idPersonne;
			this.df = df;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			Integer idPersonne;
			if (getIdPersonne != null) {
				idPersonne = getIdPersonne.getValue();
			} else if (source != null) {
				// A view row below zero means nothing is selected; the user is told and nothing
				// opens.
				int viewRow = source.getSelectedRow();
				if (viewRow < 0) {
					JOptionPane.showMessageDialog(source, "Veuillez effectuer une sélection.");
					return;
				}
				idPersonne = (Integer) source.getValueAt(viewRow, Col.id_personne);
				Integer idDevis = (Integer) source.getValueAt(viewRow, Col.id_devis);
				Integer idFacture = (Integer) source.getValueAt(viewRow, Col.id_facture);
				DevisFacturePanel dfp = DevisFacturePanel.get(UIHelper.getWindowForComponent(source), idPersonne, idDevis, idFacture);
				// The dialog is modal, so setVisible blocks here until it is hidden; the ids read
				// below are the ones left in the forms after the user's edits.
				dfp.getView(df).setVisible(true);
				System.err.println(new StringBuilder().append(dfp.forms[0].debugString()).append(dfp.forms[1].debugString()).toString());
				// The row is written back by its own table's key (id_achat, id_paiement, id_location).
				Integer idRow = (Integer) source.getValueAt(viewRow, Col.valueOf("id_" + source.getMainTable().name()));
				// forms[0] and forms[1] are the Devis and Facture forms, matching the DF ordinals.
				Integer newIdDevis = (Integer) dfp.forms[0].getValue(Col.id_devis);
				Integer newIdFacture = (Integer) dfp.forms[1].getValue(Col.id_facture);
				UIHelper.logger.log("Got idRow=%d, idDevis=%d|%d, idFacture=%d|%d", idRow, idDevis, newIdDevis, idFacture, newIdFacture);
				// update the database; the D&F tab (df given) lists the documents themselves, nothing to link
				if (df == null && ! eq(newIdDevis, idDevis)) {
					source.getMainTable().updateOne(true, null, idRow, Col.id_devis, newIdDevis);
				}
				// a rental has no invoice column
				if (df == null && source.getMainTable() != TableView.location && ! eq(newIdFacture, idFacture)) {
					source.getMainTable().updateOne(true, null, idRow, Col.id_facture, newIdFacture);
				}
			}
		}
	}
	/**
	 * Presents one side as a component for other screens: its view is the button from
	 * createResume, while its value is that form's primary id, so setValue selects a record in the
	 * form.
	 */
	protected final class DevisFactureResume implements NVMCV<Integer> {
		JComponent delegate;
		DBForm form;
		Col priCol;
		public DevisFactureResume(DF df) {
			delegate = createResume(df);
			this.form = forms[df.ordinal()];
			this.priCol = df.id;
		}
		@Override
		public JComponent getView() {
			return delegate;
		}
		@Override
		public String getName() {
			return delegate.getName();
		}
		@Override
		public void setName(String value) {
			delegate.setName(value);
		}
		@Override
		public Integer getValue() {
			return (Integer) form.getValue(priCol);
		}
		@Override
		public void setValue(Integer o) {
			form.setValue(priCol, o);
		}

		@Override
		public void addPropertyChangeListener(PropertyChangeListener p) {
			delegate.addPropertyChangeListener(p);
		}
		@Override
		public void addPropertyChangeListener(String prop, PropertyChangeListener p) {
			delegate.addPropertyChangeListener(prop, p);
		}
		@Override
		public void removePropertyChangeListener(PropertyChangeListener p) {
			delegate.removePropertyChangeListener(p);
		}
	}
	/**
	 * Saves both forms in array order, Devis then Facture, ignoring their results, then hides the
	 * dialog for reuse.
	 */
	protected final Action saveAction = new MyAbstractAction("Sauvegarder", Icons.app_db_commit, 
			"Enregistre les modifications et présences listées ci-dessus.", -1) {
		public void actionPerformed(ActionEvent ae) {
			for (TableForm<?> f : forms) {
				f.save();
			}
			getView().setVisible(false);
		}
	};
	/**
	 * Only hides the dialog; because the panel is a singleton, unsaved edits stay in the forms and
	 * show again the next time it opens.
	 */
	protected final Action closeAction = new MyAbstractAction("Fermer", Icons.app_exit,
			"N'oubliez pas de sauvegarder !", -1) {
		public void actionPerformed(ActionEvent ae) {
			getView().setVisible(false);
		}
	};
	protected final String help = "Le devis et la facture ci-dessous sont associés.";
	protected final JDialog view;

	/**
	 * Empty until createUI replaces it with a pane holding one form panel per DF; setVisibleDFSide
	 * relies on that count.
	 */
	private JPanel dualPane = new JPanel(new GridLayout());

	protected boolean initialized = false;

	protected Integer idPersonne;
	/**
	 * Filled by createUI from each form's id component and null until then, which is why
	 * setPersonne builds the UI before touching them.
	 */
	protected QueryComboBox[] combos = new QueryComboBox[2];
	/**
	 * Indexed by DF ordinal, so this order, Devis then Facture, must match the declaration order
	 * of DF.
	 */
	protected TableForm<?>[] forms  = new TableForm[] {Devis.getForm(), Facture.getForm()};

	protected NVMCV<Integer> devisResume;

	protected NVMCV<Integer> factureResume;
	/**
	 * Only the empty dialog is made here; its content comes from initialUpdate.
	 * DEFAULT_MODALITY_TYPE is application modal, so showing the dialog blocks the caller.
	 */
	public DevisFacturePanel(Container parent) {
		view = new JDialog(UIHelper.getWindowForComponent(parent), "Devis & Facture", Dialog.DEFAULT_MODALITY_TYPE);
		view.setLocationRelativeTo(parent);
	}
	/**
	 * Lets the panel follow a person-id property; the new value must be an Integer or null.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		setPersonne((Integer) evt.getNewValue());
	}
	public void setPersonne(Integer idPersonne) {
		if (! initialized) { initialUpdate(); }
		this.idPersonne = idPersonne;
		// The forms' id_personne component ignores null, as set in configureForm, so a null person
		// leaves the previous id in the forms while the combos still get null.
		for (DBForm f : forms) {
			f.setValue(Col.id_personne, idPersonne);
		}
		for (QueryComboBox cb : combos) {
			cb.setParams(idPersonne);
		}
		if (idPersonne == null || idPersonne < 0) {
		}
	}
	private void setSelection(Integer idDevis, Integer idFacture) {
		combos[DF.Devis.ordinal()].setValue(idDevis);
		combos[DF.Facture.ordinal()].setValue(idFacture);
	}
	public JDialog getView() {
		return getView(null);
	}
	/**
	 * A null df shows both sides; otherwise only that side is shown, e.g. DF.Facture hides
	 * component 0 and shows component 1.
	 */
	public JDialog getView(DF df) {
		for (DF side : DF.values()) {
			setVisibleDFSide(side, df == null || df == side);
		}
		return view;
	}

	private void setVisibleDFSide(DF df, boolean visible) {
		// Before createUI has filled the pane there is nothing to hide, so the call does nothing.
		if (dualPane.getComponentCount() < 2) {
			return;
		}
		dualPane.getComponent(df.ordinal()).setVisible(visible);
	}
	public void initialUpdate() {
		// Set before building, so the lazy checks in setPersonne and createResume skip this from
		// then on.
		initialized = true;
		createUI();
		for (DBForm f : forms) {
			f.initialUpdate();
		}
	}

	/**
	 * Installs the per-side components in order: a person field, the DFComboBox on the id column,
	 * defaults for the rest, then the number field.
	 */
	private static <T extends AutoGenIF> void configureForm(final DF df, TableForm<T> thisForm) {
		final Col priCol = df == DF.Devis ? Col.id_devis : Col.id_facture;
		final Col nomCol = df == DF.Devis ? Col.nom_devis : Col.nom_facture;
		final Col numCol = df == DF.Devis ? Col.num_devis : Col.num_facture;

		thisForm.put(Col.id_personne, new SimpleNVMC<Integer>() {
			@Override public void setValue(Integer newValue) {
				// Null is dropped so the form keeps the last person id.
				if (newValue == null) { return; }
				super.setValue(newValue);
			}
		});
		thisForm.put(priCol, new  DFComboBox<T>(df, thisForm));
		thisForm.fillWithDefault();


		// Must follow fillWithDefault, because it casts the component now at the name column to
		// DevisFactureNum and maps the number column to its number model; any other component type
		// there throws ClassCastException.
		thisForm.put(numCol, ((DevisFactureNum) thisForm.get(nomCol)).getNumNVM());
	}

	private JComponent getFormPanel(DF df, TableForm<?> thisForm) {
		return thisForm.getPanelWithButtons(null, true, true, 
				new ExportAction(df));
	}

	/**
	 * configureForm must run before the combo lookup, since it puts the DFComboBox that the cast
	 * at df.id expects; df.id must therefore name the same column as priCol there.
	 */
	private void createUI() {
		dualPane = new JPanel(new GridLayout()); 
		for (DF df : DF.values()) {
			configureForm(df, forms[df.ordinal()]);
			combos[df.ordinal()] = ((QueryComboBox) forms[df.ordinal()].get(df.id));
			dualPane.add(getFormPanel(df, forms[df.ordinal()]));
		}
		// The close button is the only action under the pane; each form's own buttons come from
		// getFormPanel.
		configureDialog(getView(), UIHelper.createVBox(dualPane, new JButton(closeAction)));
	}
	public static void configureDialog(JDialog dialog, JComponent contentPane) {
		dialog.setContentPane(contentPane);
		dialog.pack();
		Dimension d = dialog.getSize();
		// Compound assignment truncates back to int: a packed height of 333 becomes 399, not
		// 399.6.
		d.height *= 1.2;
		dialog.setSize(d);
		// Centred once its size is known; before, its corner sat at the owner's centre.
		dialog.setLocationRelativeTo(dialog.getOwner());
	}
	/**
	 * Created on first request and cached; creating it may build the whole panel through
	 * createResume.
	 */
	public NVMCV<Integer> getDevisResume() {
		if (this.devisResume != null) {
			return this.devisResume;
		}
		return this.devisResume = new DevisFactureResume(DF.Devis);
	}
	public NVMC<Integer> getFactureResume() {
		if (this.factureResume != null) {
			return this.factureResume;
		}
		return this.factureResume = new DevisFactureResume(DF.Facture);
	}
	/**
	 * Returns a button labelled with the form's name value and enabled only while a file path is
	 * set; two listeners keep the label and the enabled state in step with later form changes.
	 */
	protected JComponent createResume(final DF df) {
		if (! initialized) { this.initialUpdate(); }
		final TableForm<?> form = forms[df.ordinal()];
		final Col nomCol = df.nom;
		final Col fileCol = Col.fichier;
		final Action a = new MyAbstractAction((String) form.getValue(nomCol), null, "Ouvrir le fichier associé...", -1,
				form.getValue(fileCol) != null) {
			public void actionPerformed(ActionEvent ae) {
				try {
					// Desktop.open throws IOException when no application can open the file and
					// IllegalArgumentException when the file does not exist; both are caught,
					// logged and shown to the user.
					Desktop.getDesktop().open(new File((String) form.getValue(fileCol)));
				} catch (IOException | RuntimeException e) {
					logger.logError("", e);
					NarrowOptionPane.showMessageDialog(devisResume.getView(),
							"Impossible d'ouvrir le fichier : \n" + e.getMessage());
				}
			}
		};
		JButton b = new JButton(a);
		form.addValueChangedListener(nomCol, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				a.putValue(Action.NAME, evt.getNewValue());
			}
		});
		form.addValueChangedListener(fileCol, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				a.setEnabled(evt.getNewValue() != null);
			}
		});
		return b;
	}
	// ====================================================================== 
	// 							main
	public static void main(String[] args) throws SQLException {
		// Stand-alone run: shows the dialog for person 9999 and exits when it closes.
		FeelingBetter.commonInit();
		final DevisFacturePanel dfp = DevisFacturePanel.get(null, 9999);
		new UIHelper() {
			public Window getMainWindow() { return dfp.getView(); }
		}.getMainWindow();
		System.out.println("UIHelper set");
		dfp.getView().addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {}
			@Override
			public void windowClosed(WindowEvent e) {
				System.out.println("CLOSED");
				System.exit(0);
			}
		});
		// Dispose on close makes the window's close box also fire windowClosed.
		dfp.getView().setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Blocks here while the modal dialog is shown.
		dfp.getView().setVisible(true);
		// "Fermer" only hides the modal dialog: dispose it so windowClosed ends the program.
		dfp.getView().dispose();
	}
}
