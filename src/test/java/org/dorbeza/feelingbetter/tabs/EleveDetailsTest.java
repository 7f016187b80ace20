/*
 * Tests the student's Cours, Achats, Paiements and D&F sub-tabs end to end against the database.
 * Each test writes rows with SQL and commits them with fresh() so the program's next reads see
 * them. Where a list must take in new rows, the matching TableView then fires its change event,
 * and only after that is the student opened and the sub-tab chosen. Widgets are driven on the
 * event thread through onEdt, and results are checked in the database and in the widgets. Dialogs
 * are answered by handlers registered before the click that raises them, through answer or reply.
 */
package org.dorbeza.feelingbetter.tabs;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.dorbeza.feelingbetter.tabs.EleveTabTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.JTextComponent;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.ViewProvider;
import org.dorbeza.feelingbetter.ui.components.specific.ReducButtonManager;
import org.dorbeza.feelingbetter.ui.components.specific.Search;
import org.junit.jupiter.api.Test;

/** The student's Cours, Achats, Paiements and D&F sub-tabs. */
class EleveDetailsTest {

	/** A pack of the type for the course's category and discipline, from a month ago; returns its id. */
	static int pack(String type, String nom, int prix) throws Exception {
		// The product row goes in first, so that its generated id can link the package_desc row.
		// The sale window runs from a month ago to a month ahead, and the '.*' patterns accept any
		// category and discipline of a three-course pack.
		int id = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES (?, ?, ?,"
				+ " CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 MONTH)", type, nom, prix);
		exec("INSERT INTO package_desc (id_produit, type, regex_categorie, regex_discipline, nb_cours) VALUES (?, ?, '.*', '.*', 3)", id, type);
		return id;
	}

	@Test
	void coursRecordsAndChangesAPresenceWithAPack() throws Exception {
		EleveTab t = tab();
		int id = student(7701, "Danseur", "Paul");
		int cours = cours("Tango cours"), autre = cours("Tango suite");
		// Both courses get the same category and discipline, so the packs' patterns have values to
		// test on either course.
		int categorie = exec("INSERT INTO categorie (nom_categorie) VALUES ('Couple')"),
				discipline = exec("INSERT INTO discipline (nom_discipline) VALUES ('Tango')");
		exec("UPDATE cours SET id_categorie = ?, id_discipline = ? WHERE id_cours IN (?, ?)", categorie, discipline, cours, autre);
		int achat = exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 50, CURDATE(), CURDATE())",
				id, pack("F", "Forfait tango", 50));
		// A pack sold only until the day the courses start, a month ago.
		int ancien = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait ancien', 40,"
				+ " CURDATE() - INTERVAL 2 MONTH, CURDATE() - INTERVAL 1 MONTH)");
		// The old pack gets the same package row as the current one, so only its sale dates set it
		// apart.
		exec("INSERT INTO package_desc (id_produit, type, regex_categorie, regex_discipline, nb_cours) VALUES (?, 'F', '.*', '.*', 3)", ancien);
		int achatAncien = exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 40, CURDATE(), CURDATE())",
				id, ancien);
		// Commits the inserts before the tab is opened, or the tab's queries would not see them.
		fresh();
		// As the Cours tab tells when it creates a course.
		onEdt(() -> TableView.cours.fireTableDataChanged());
		open(t, id, "Danseur");
		EleveCoursTab c = (EleveCoursTab) detail(t, " Cours");
		QueryComboBox coursCombo = (QueryComboBox) c.form.get(Col.id_cours);
		JComboBox<?> instances = (JComboBox<?>) c.form.get(Col.instance);
		QueryTable packs = (QueryTable) c.form.get(Col.id_achat);
		// The course combo fills from a query of its own, so a value is set only once it has
		// stopped waiting for that result.
		await("the courses", () -> !coursCombo.isWaitingForResult());
		onEdt(() -> coursCombo.setValue(cours));
		Date today = Date.valueOf(LocalDate.now()), yesterday = Date.valueOf(LocalDate.now().minusDays(1));
		onEdt(() -> instances.setSelectedItem(today));
		// The check needs both that rows exist and that row 0 is the current pack's purchase,
		// because the table can hold rows from an earlier load for a moment.
		await("the packs", () -> packs.getRowCount() > 0 && Integer.valueOf(achat).equals(packs.getValueAt(0, Col.id_achat)));
		onEdt(() -> packs.setRowSelectionInterval(0, 0));
		// The statement the attendance panel's save prepares first
		TableView.presence.insertSmartStmt();
		// The presence is read right after the click, with no wait, so the insert has to finish
		// within the click on the event thread.
		onEdt(() -> button(c, "Creer").doClick());
		assertEquals(achat, value("SELECT id_achat FROM presence WHERE id_eleve = ? AND instance = CURDATE()", id));
		await("the presence listed", () -> c.table.getRowCount() == 1);
		onEdt(() -> c.table.setRowSelectionInterval(0, 0));
		// Selecting the listed row loads it into the form, and the loaded session date shows that
		// the form now holds this presence.
		await("the presence loaded", () -> today.equals(instances.getSelectedItem()));
		onEdt(() -> instances.setSelectedItem(yesterday));
		// The student has a single presence, so the query below reads the updated row by id_eleve
		// alone.
		onEdt(() -> button(c, "Modifier").doClick());
		assertEquals(yesterday, value("SELECT instance FROM presence WHERE id_eleve = ?", id));
		// Another course shows its first session, a month ago, and the packs for that day.
		await("the change listed", () -> c.table.getRowCount() == 1 && yesterday.equals(c.table.getValueAt(0, Col.instance)));
		// Switching course resets the session combo to that course's first day, the course start a
		// month ago, and the pack list reloads for that day.
		onEdt(() -> coursCombo.setValue(autre));
		// This is checked at once, with no wait, right after the course is set.
		assertEquals(Date.valueOf(LocalDate.now().minusMonths(1)), instances.getSelectedItem());
		await("the packs of its first session", () -> IntStream.range(0, packs.getRowCount())
				.anyMatch(r -> Integer.valueOf(achatAncien).equals(packs.getValueAt(r, Col.id_achat))));
	}

	/** A product of the given type valid from a month ago; returns its id. */
	static int produit(String type, String nom, int prix) throws Exception {
		// Unlike pack, this adds no package_desc row; the type sets what the product is, for
		// example "S" or "I".
		return exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES (?, ?, ?,"
				+ " CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 MONTH)", type, nom, prix);
	}

	/** A reduction, then the event the Avancé tab's table sends, so the buttons reload. */
	static void reduction(String nom, String val, boolean cumulable) throws Exception {
		// The val text is the fraction, and its button reads as a percent: "0.10" with name "Promo
		// achat" gives the label "Promo achat - 10%". The '.*' type pattern offers the reduction
		// for any product.
		exec("INSERT INTO reduction (nom_reduction, val, arrondi, cumulable, regex_type) VALUES (?, ?, 1, ?, '.*')", nom, val, cumulable);
		// The commit comes before the event, so the buttons reload from rows that include the new
		// reduction.
		fresh();
		onEdt(() -> TableView.reduction.fireTableDataChanged());
	}

	/** The student's Achats tab, opened, with the product (new, as the Produits tab tells) chosen. */
	static EleveAchatTab achats(EleveTab t, int id, String nom, int produit) throws Exception {
		fresh();
		// The product list reloads on this event, so a product inserted by the test can be chosen.
		onEdt(() -> TableView.produit_desc.fireTableDataChanged());
		open(t, id, nom);
		EleveAchatTab a = (EleveAchatTab) detail(t, " Achats");
		QueryComboBox produits = (QueryComboBox) a.dbf.get(Col.id_produit);
		// setValue is retried inside the wait until it takes, because the combo may still be
		// loading its items when first set.
		await("the product", () -> { produits.setValue(produit); return produit == produits.getValue(); });
		return a;
	}

	@Test
	void achatWithAReductionIsRecordedAndListedWithItsInvoiceNumbers() throws Exception {
		EleveTab t = tab();
		int id = student(7901, "Acheteur", "Alain");
		int stage = produit("S", "Stage été", 100);
		reduction("Promo achat", "0.10", false);
		// This quote belongs to an earlier purchase of the same product, and its number must
		// appear in the purchases list at the end.
		int devis = exec("INSERT INTO devis (id_personne, num_devis, nom_devis) VALUES (?, 1, 'AA/01/25/001/D')", id);
		exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin, id_devis) VALUES (?, ?, 100, CURDATE(), CURDATE(), ?)", id, stage, devis);
		EleveAchatTab a = achats(t, id, "Acheteur", stage);
		// The totals kept in personne, which the balance box reads again after the purchase.
		exec("UPDATE personne SET db_tot_achat = 190 WHERE id_personne = ?", id);
		// Commits the totals so that the balance box sees 190 when it reloads after the purchase.
		fresh();
		// The form's start date is taken from the product's start, a month ago, and the purchase
		// keeps it (see the query below).
		assertEquals(Date.valueOf(LocalDate.now().minusMonths(1)), a.dbf.getValue(Col.debut));
		// A 10% reduction on a price of 100 gives the amount of 90 that the query expects, with
		// the reduction's name stored in the reductions column.
		onEdt(() -> find(a, JRadioButton.class, b -> "Promo achat - 10%".equals(b.getText())).doClick());
		onEdt(() -> button(a, "Acheter ce produit").doClick());
		await("the purchase", () -> found("SELECT * FROM achat WHERE id_personne = ? AND montant = 90 AND reductions = 'Promo achat'"
				+ " AND debut = CURDATE() - INTERVAL 1 MONTH", id));
		QueryTable achats = find(a, QueryTable.class, x -> true);
		await("both purchases", () -> achats.getRowCount() == 2);
		// The balance box shows the stored total 190 with two decimals, "190.00".
		await("the balance box reloaded", () -> texts(a).contains("190.00"));
		assertTrue(shown(achats, "AA/01/25/001/D"), "the quote number is shown");
	}

	/** Whether a visible cell of the table shows the value. */
	static boolean shown(QueryTable table, Object value) {
		// Every cell of every row is compared with equals, so the value must match in type as
		// well, such as a String. value itself must not be null.
		for (int r = 0; r < table.getRowCount(); r++)
			for (int c = 0; c < table.getColumnCount(); c++)
				if (value.equals(table.getValueAt(r, c))) return true;
		return false;
	}

	@Test
	void manualAmountNeedsAComment() throws Exception {
		EleveTab t = tab();
		int id = student(7902, "Manuel", "Marie"), autre = student(7907, "Autremanuel", "Anne");
		reduction("Promo manuelle", "0.10", false);
		EleveAchatTab a = achats(t, id, "Manuel", produit("S", "Stage manuel", 80));
		ReducButtonManager manager = (ReducButtonManager) a.dbf.get(Col.reductions);
		// A one-element array lets the event-thread lambda hand back the manager it creates.
		ReducButtonManager[] other = new ReducButtonManager[1];
		JComponent reducs = manager.getView();
		// The amount field is taken as the last component of the reductions view.
		JFormattedTextField montant = (JFormattedTextField) reducs.getComponent(reducs.getComponentCount() - 1);
		onEdt(() -> {
			// the manager of another purchase form, which keeps its own mode
			JPanel pane = new JPanel();
			new JPanel().add(pane);
			// A second manager on a panel nested in another panel. After Manuel is chosen in the
			// tab's form, this one must still not be in custom mode.
			other[0] = new ReducButtonManager(pane);
			find(a, JRadioButton.class, b -> "Manuel".equals(b.getText())).doClick();
			montant.setValue(new BigDecimal("55.5"));
		});
		assertTrue(manager.isCustom());
		assertFalse(other[0].isCustom());
		// The handler is registered before the click, so the refusal dialog is answered with OK
		// and kept in the list for its title.
		List<JDialog> refused = answer("OK");
		onEdt(() -> button(a, "Acheter ce produit").doClick());
		// Without a comment, a manual amount is refused under this title and nothing is inserted.
		assertEquals("Insertion refusée", refused.get(0).getTitle());
		onEdt(() -> {
			((JTextComponent) a.dbf.get(Col.commentaire)).setText("Geste commercial");
			// With a comment, the same click inserts the typed amount of 55.5, and the reductions
			// column stays NULL.
			button(a, "Acheter ce produit").doClick();
		});
		await("the purchase", () -> found("SELECT * FROM achat WHERE id_personne = ? AND montant = 55.5"
				+ " AND reductions IS NULL AND commentaire = 'Geste commercial'", id));
		// Another student clears the non-cumulative choices, Manuel with them.
		open(t, autre, "Autremanuel");
		// The form is checked only once it holds the other student, since reloading the reductions
		// clears the non-cumulative choice.
		await("the other student", () -> Integer.valueOf(autre).equals(a.dbf.getValue(Col.id_personne)));
		assertFalse(manager.isCustom());
		// Leaving manual mode also makes the amount field read-only again.
		assertFalse(montant.isEditable());
	}

	@Test
	void packWithoutInscriptionOffersTheInscriptionFirst() throws Exception {
		EleveTab t = tab();
		int id = student(7903, "Sansinscr", "Simon");
		// The yearly registration at 20 is the product expected to be offered and bought with the
		// pack.
		int inscr = produit("I", "Inscription annuelle", 20);
		EleveAchatTab a = achats(t, id, "Sansinscr", pack("F", "Forfait sans inscr", 120));
		// OK accepts the registration the program offers, whose dialog title is checked after the
		// pack is found.
		List<JDialog> offered = answer("OK");
		onEdt(() -> button(a, "Acheter ce produit").doClick());
		await("the pack", () -> found("SELECT * FROM achat JOIN produit_desc USING (id_produit) WHERE id_personne = ? AND type = 'F'", id));
		assertEquals("Sélectionner une inscription par défaut", offered.get(0).getTitle());
		// The registration is recorded as a separate purchase at its full price of 20.
		assertTrue(found("SELECT * FROM achat WHERE id_personne = ? AND id_produit = ? AND montant = 20", id, inscr));
	}

	@Test
	void chosenCumulativeReductionStaysWhenTheSameStudentIsShownAgain() throws Exception {
		EleveTab t = tab();
		int id = student(7904, "Fidele", "Fanny");
		reduction("Fidélité", "0.05", true);
		EleveAchatTab a = achats(t, id, "Fidele", produit("S", "Stage fidèle", 100));
		JCheckBox fidelite = find(a, JCheckBox.class, b -> "Fidélité - 5%".equals(b.getText()));
		onEdt(() -> fidelite.doClick());
		// Keeps the current selection object, so the wait can tell when the search tool has shown
		// the student again.
		Object shown = t.lastSelected;
		onEdt(() -> tool(t, "Rechercher parmi les Élève").doClick());
		await("the student shown again", () -> t.lastSelected != shown);
		// The reduction was made cumulable (true), and such a choice survives the same student
		// being shown again.
		assertTrue(fidelite.isSelected());
	}

	/** Fills the amount and the type, then clicks "Valider ce paiement". */
	static void payer(PaiementTab<?> p, String montant, String type) throws Exception {
		onEdt(() -> {
			p.form.setValue(Col.montant, new BigDecimal(montant));
			((JComboBox<?>) p.form.get(Col.type)).setSelectedItem(type);
		});
		onEdt(() -> button(p, "Valider ce paiement").doClick());
	}

	/**
	 * Covers the refusal with no amount, then pays once with each of six types and checks which
	 * fields each type enables.
	 */
	@Test
	void paiementOfEachTypeWithItsFields() throws Exception {
		EleveTab t = tab();
		int id = student(8001, "Payeur", "Pierre");
		open(t, id, "Payeur");
		PaiementTab<?> p = (PaiementTab<?>) detail(t, " Paiements");
		JComponent numero = (JComponent) p.form.get(Col.numero), encaissement = (JComponent) p.form.get(Col.encaissement);
		// with no amount the payment is refused and its number field stays empty
		List<String> refused = reply("OK");
		onEdt(() -> p.form.setValue(Col.montant, null));
		onEdt(() -> button(p, "Valider ce paiement").doClick());
		assertEquals(List.of("Veuillez remplir le champ 'Montant'."), refused);
		// No payment id was set, so the refused payment did not reach the table.
		assertNull(p.form.getValue(Col.id_paiement));
		int n = 0;
		for (String type : List.of("CASH", "CB", "CHEQUE", "AVOIR", "CHEQUE VACANCES", "CREDIT PARRAINAGE")) {
			onEdt(() -> ((JComboBox<?>) p.form.get(Col.type)).setSelectedItem(type));
			// The number field is enabled for CB and for both cheque types ("CHEQUE" and "CHEQUE
			// VACANCES"); the cash date only for "CHEQUE".
			assertEquals(type.startsWith("CHEQUE") || type.equals("CB"), numero.isEnabled(), type);
			assertEquals(type.equals("CHEQUE"), encaissement.isEnabled(), type);
			if (type.equals("CHEQUE")) onEdt(() -> {
				p.form.setValue(Col.numero, 1234567L);
				p.form.setValue(Col.encaissement, Date.valueOf(LocalDate.now().plusDays(10)));
			});
			// The amounts are "1" plus the counter: CASH 10, CB 11, CHEQUE 12, and so on, which
			// the queries below rely on.
			payer(p, "1" + n++, type);
		}
		// One row per type, six in all, with the refused attempt adding none.
		assertEquals(6, rows("SELECT * FROM paiement WHERE id_personne = ?", id).size());
		assertTrue(found("SELECT * FROM paiement WHERE id_personne = ? AND type = 'CHEQUE' AND montant = 12"
				+ " AND numero = '1234567' AND encaissement = CURDATE() + INTERVAL 10 DAY", id));
		assertTrue(found("SELECT * FROM paiement WHERE id_personne = ? AND type = 'CB' AND montant = 11 AND encaissement IS NULL", id));
		await("the payments listed", () -> p.currentP.getRowCount() == 6);
	}

	/** Answers the next message dialog with the first of the buttons it has; the list receives its text. */
	static List<String> reply(String... buttons) {
		List<String> said = new ArrayList<>();
		// The handler accepts any dialog, records the JOptionPane's message, then clicks a button
		// whose text is among those given. reply("OK", "Non") thus answers whichever of the two
		// the dialog shows.
		whenDialog(d -> true, d -> {
			said.add(find(d, JOptionPane.class, x -> true).getMessage().toString());
			find(d, AbstractButton.class, b -> List.of(buttons).contains(b.getText())).doClick();
		});
		return said;
	}

	/** The student's Paiements tab with the given person chosen as the buyer. */
	static PaiementTab<?> paiements(EleveTab t, int id, String nom, int acheteur) throws Exception {
		open(t, id, nom);
		PaiementTab<?> p = (PaiementTab<?>) detail(t, " Paiements");
		// The buyer is set through the person search behind the form's acheteur field, not on the
		// form value itself.
		onEdt(() -> ((Search.PersonneSearch) ((ViewProvider) p.form.get(Col.acheteur)).getView()).setValue(acheteur));
		return p;
	}

	@Test
	void decompteDebitsTheBuyerAfterConfirmation() throws Exception {
		EleveTab t = tab();
		int id = student(8002, "Decompte", "Denis"), payeur = student(8003, "Parent", "Paula");
		PaiementTab<?> p = paiements(t, id, "Decompte", payeur);
		// "Oui" confirms the debit, and the confirmation text must name the buyer by number,
		// "(N°8003)".
		List<String> asked = reply("Oui");
		payer(p, "30", "DECOMPTE");
		assertTrue(asked.get(0).contains("(N°8003)"));
		// A DECOMPTE of 30 writes -30 on the buyer, with a comment naming the student, and +30 on
		// the student.
		await("the debit", () -> found("SELECT * FROM paiement WHERE id_personne = ? AND montant = -30 AND type = 'DECOMPTE'"
				+ " AND commentaire = 'Paiement débité pour Decompte Denis (N°8002)'", payeur));
		assertTrue(found("SELECT * FROM paiement WHERE id_personne = ? AND montant = 30 AND type = 'DECOMPTE'", id));
	}

	@Test
	void decompteRefusesTheStudentAsItsOwnBuyer() throws Exception {
		EleveTab t = tab();
		int id = student(8004, "Soimeme", "Sam");
		PaiementTab<?> p = paiements(t, id, "Soimeme", id);
		// Both OK and Non are accepted, whichever the refusal dialog offers, and only the one
		// refusal message may be recorded.
		List<String> refused = reply("OK", "Non");
		payer(p, "25", "DECOMPTE");
		assertEquals(List.of("Veuillez selectionner un acheteur différent."), refused);
		// The refused debit leaves no payment for the student.
		assertTrue(rows("SELECT * FROM paiement WHERE id_personne = ?", id).isEmpty());
	}

	@Test
	void devisFactureListsTheStudentsQuotesAndInvoices() throws Exception {
		EleveTab t = tab();
		int id = student(8101, "Facturee", "Fiona");
		exec("INSERT INTO devis (id_personne, num_devis, nom_devis, montant) VALUES (?, 2, 'FF/01/25/002/D', 300)", id);
		exec("INSERT INTO facture (id_personne, num_facture, nom_facture, montant) VALUES (?, 3, 'FF/01/25/003/F', 300)", id);
		// Commits the quote and the invoice so the D&F tables see them when the student is opened.
		fresh();
		open(t, id, "Facturee");
		DevisFactureTab<?> df = (DevisFactureTab<?>) detail(t, " D&F");
		await("the quote", () -> shown(df.devisTbl, "FF/01/25/002/D"));
		await("the invoice", () -> shown(df.factureTbl, "FF/01/25/003/F"));
	}

	@Test
	void competitorReductionWithAStudentNeverMarkedCompetitor() throws Exception {
		EleveTab t = tab();
		int a = student(7905, "Compet", "Carla"), b = student(7906, "Noncompet", "Nina");
		reduction("Compétiteur Forfait", "0.20", true);
		// A type "F" pack is chosen for the first student, together with a cumulable 20%
		// reduction.
		EleveAchatTab achats = achats(t, a, "Compet", pack("F", "Forfait compet", 100));
		JCheckBox compet = find(achats, JCheckBox.class, x -> "Compétiteur Forfait - 20%".equals(x.getText()));
		// With the pack still chosen, the next student's reductions are worked out; its
		// competiteur was never set (NULL).
		open(t, b, "Noncompet");
		PaiementTab<?> p = (PaiementTab<?>) detail(t, " Paiements");
		// The Paiements form's person id shows that the second student is loaded before the
		// checkbox is read.
		await("the other student shown", () -> Integer.valueOf(b).equals(p.form.getValue(Col.id_personne)));
		assertFalse(compet.isSelected());
	}
}
