/*
 * Provides a payment sub-tab for a person, a pupil or a tenant. On the first select it builds a
 * balance box, a table of the person's past payments and a form for a new payment. select resolves
 * the Personne behind the chosen record and points the balance, the table and the form at it. The
 * payment-type combo turns the number and cashing-date fields on or off. The validate button saves
 * the form; for a DECOMPTE payment it first inserts a matching negative payment for another buyer.
 * The delete action removes a payment, and for a DECOMPTE payment it also looks for that matching
 * row.
 */
package org.dorbeza.feelingbetter.tabs;

import com.toedter.calendar.JDateChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.PaiementHelper;
import org.dorbeza.feelingbetter.model.PersonneHelper;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Locataire;
import org.dorbeza.feelingbetter.model.autogen.Paiement;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.components.specific.BalanceBox;
import org.dorbeza.feelingbetter.ui.components.specific.DevisFacturePanel;
import org.dorbeza.feelingbetter.ui.components.specific.Search;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.KeyValuePair;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class PaiementTab<E extends AutoGenIF> extends Box implements AutoGenSubTab<E>, ComponentFactory.InitialUpdate,
		ActionListener {

	protected final TableForm<Paiement> form = Paiement.getForm();
	/**
	 * The UI is built lazily: initialUpdate sets this flag and calls createUI, and select calls
	 * initialUpdate if that has not happened yet.
	 */
	private boolean initialized = false;

	/**
	 * The person the tab currently shows; it stays null until select receives a Personne, Eleve or
	 * Locataire.
	 */
	private Personne p;

	protected BalanceBox bb;
	protected QueryTable currentP;

	private JComboBox<?> typePCombo;
	private JFormattedTextField numeroTF;
	private JDateChooser encaissement;

	private Action deleteAction = new MyAbstractAction(null, Icons.app_remove, "Supprimer cet achat", KeyEvent.VK_D, false) {
		@Override
		public void actionPerformed(ActionEvent ae) {
			Paiement dyingP = currentP.getSelectedObject(Paiement.factory);
			if (dyingP == null)
				return;

			try {
				// Three states: null means no décompte dialog was shown, so the generic delete
				// confirmation is asked next; true or false is the answer already given in the
				// décompte dialog.
				Boolean deleteSelected = null;
				// A decompte payment also has a matching debit on the payer's side
				if ("DECOMPTE".equals(dyingP.type)) {
					// The matching décompte row is found by its amount, the payment's negated
					// (as decompteFrom writes it), the payment's creation time and person.
					ResultSet rs = Query.paiementDecompt.select(dyingP.montant.negate(), dyingP.ctime, dyingP.id_personne);
					if (rs.next()) {
						Personne payeur = Personne.factory.create(rs);
						if (NarrowOptionPane.showConfirmDialog(PaiementTab.this,
								"Supprimer le paiement et le décompte associé de "
										+ PersonneHelper.getName(payeur)) == JOptionPane.YES_OPTION) {
							// The counterpart row is deleted here, and the selected payment is
							// deleted afterwards under the same true answer.
							TableView.paiement.delete(Col.id_paiement.get(rs, Integer.class));
							deleteSelected = true;
						} else
							deleteSelected = false;
					} else if (NarrowOptionPane.showConfirmDialog(PaiementTab.this,
							"Aucun décompte trouvé. Peut-être l'acheteur a-t-il changé de nom ?\n\nVoulez-vous supprimer quand même ? Vous devrez supprimer manuellement le décompte de "
									+ dyingP.get(Col.id_acheteur)) == JOptionPane.YES_OPTION)
						deleteSelected = true;
					else
						deleteSelected = false;
				}

				if (deleteSelected == null)
					deleteSelected = Dialogs.confirmDelete(PaiementTab.this);

				if (deleteSelected)
					TableView.paiement.delete(dyingP.id_paiement);
			} catch (SQLException | RuntimeException e) {
				// AlreadyProcessedException is ignored without a dialog; any other SQL or runtime
				// failure is shown to the user and logged.
				if (!(e instanceof DatabaseHelper.AlreadyProcessedException)) {
					Dialogs.cannotDelete(PaiementTab.this, e);
					UIHelper.logger.logError("Could not delete", e);
				}
			}
		}
	};

	public PaiementTab() {
		super(BoxLayout.PAGE_AXIS);
		setName(getClass().getSimpleName());
	}

	private void createUI() {
		bb = new BalanceBox(getName());
		super.add(bb);

		// The id_personne field uses a plain holder with no visible widget; select fills it with
		// the current person's id.
		ComponentFactory.NVMC<Integer> getIdPersonne = new ComponentFactory.SimpleNVMC<>();

		JComponent currentPBox = Box.createVerticalBox();
		currentPBox.setBorder(new TitledBorder("Paiements déjà effectués"));
		// The table has no parameters until select passes the person's id through setParams.
		currentP = new QueryTable(Paiement.columns, null, Query.paiementsPers);
		Action devisFactureAction = new DevisFacturePanel.CreateDevisFactureAction(currentP);
		currentPBox.add(currentP.headerPanel(true, false, true, devisFactureAction));
		add(currentPBox);

		form.put(Col.id_personne, getIdPersonne);
		form.fillWithDefault();
		JComponent panel = form.getPanelWithBorder("Nouveau paiement");
		add(panel);

		add(new JSeparator());

		// These casts depend on the form having created a JComboBox, a JFormattedTextField and a
		// JDateChooser for these columns.
		typePCombo = (JComboBox<?>) form.get(Col.type);
		numeroTF = (JFormattedTextField) form.get(Col.numero);
		encaissement = (JDateChooser) form.get(Col.encaissement);

		JButton paye = new JButton("Valider ce paiement");
		paye.addActionListener(this);
		add(paye);
		add(Box.createVerticalGlue());

		// The listener is registered before setSelectedIndex(0), so the field states for the first
		// payment type are applied at startup.
		typePCombo.addActionListener(this);
		typePCombo.setSelectedIndex(0);

		// Only the comment field is cleared after an insert; the other fields keep their values
		// for the next entry.
		form.emptyFieldsAfterInsert(Col.commentaire);
	}

	@Override
	public void select(E pers) {
		System.err.println("In PaiementTab YOUPIIIII select was called");
		if (!initialized)
			initialUpdate();

		// A record of any other type leaves p unchanged, so it stays the previous person or null.
		if (pers instanceof Personne)
			p = (Personne) pers;
		else if (pers instanceof Eleve)
			p = ((Eleve) pers).personne;
		else if (pers instanceof Locataire)
			p = ((Locataire) pers).personne;

		bb.select(p);

		currentP.setParams(p.id_personne);

		form.setValue(Col.id_personne, p.id_personne);
		form.setValue(Col.acheteur, PersonneHelper.getName(p));
	}

	@Override
	public void deselect() {
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source instanceof JComboBox) {
			String selection = (String) ((JComboBox<?>) source).getSelectedItem();
			switch (selection) {
			// Card and holiday-voucher payments take no cashing date and use an integer number. A
			// check enables the date and uses the check formatter. Any other type clears and
			// disables both fields.
			case "CB":
			case "CHEQUE VACANCES":
				encaissement.setDate(null);
				encaissement.setEnabled(false);

				numeroTF.setEnabled(true);
				numeroTF.setFormatterFactory(ComponentFactory.integerFF);

				break;
			case "CHEQUE":
				encaissement.setEnabled(true);

				numeroTF.setEnabled(true);
				numeroTF.setFormatterFactory(ComponentFactory.checkFF);

				break;
			default:
				encaissement.setDate(null);
				encaissement.setEnabled(false);

				numeroTF.setValue(null);
				numeroTF.setEnabled(false);
				numeroTF.setText(null);
			}
		} else if (source instanceof JButton) {
		    BigDecimal montant = (BigDecimal)form.getValue(Col.montant);
		    Search.AcheteurSearch acheteurSearch = (Search.AcheteurSearch) form.get(Col.acheteur);
		    KeyValuePair<?> acheteur = acheteurSearch.getKVP();
			// A DECOMPTE payment needs a buyer other than the person shown. The buyer is debited
			// first, and form.save runs only if decompteFrom returns true.
			if (typePCombo.getSelectedItem().equals("DECOMPTE")) {
			    if (acheteur.id == null || UIHelper.eq(acheteur.id, p.id_personne)) {
			        NarrowOptionPane.showMessageDialog(this, "Veuillez selectionner un acheteur différent.");
			        return;
			    }
			
			    if (!decompteFrom(acheteur, montant))
			        return;
			}

			form.save();
		}
	}

	/**
	 * Asks for confirmation, then inserts a DECOMPTE payment for the buyer with the amount
	 * negated, commented with the shown person; for example, 50 € here becomes -50 € on the buyer.
	 * Returns false if the user declines or the insert throws SQLException, which stops the caller
	 * from saving.
	 */
	protected boolean decompteFrom(KeyValuePair<?> acheteur, BigDecimal montant) {
        int choice = NarrowOptionPane.showConfirmDialog(PaiementTab.this, 
                    String.format("Souhaitez-vous valider ce paiement et débiter les %s € de %s (N°%d) ?",
                            montant, acheteur.value, acheteur.id),
                    "Valider le décompte", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (choice == JOptionPane.YES_OPTION) {
                try {
                    // A null amount is passed on as null instead of being negated.
                    Paiement.dummy.insertSmart(null, acheteur.id, montant == null ? null : montant.negate(), "DECOMPTE", acheteur.value.toString(),
                            null, null, null, null, PaiementHelper.decompteComment(p), null, null);
                } catch (SQLException e) {
                    UIHelper.logger.logError("", e);
                    NarrowOptionPane.showMessageDialog(this, "Echec du paiement. Transaction interrompue.");
                    return false;
                }
            } else
                return false;
        return true;
    }

	@Override
	public void initialUpdate() {
		// The flag is set before createUI runs.
		initialized = true;
		createUI();
	}
}
