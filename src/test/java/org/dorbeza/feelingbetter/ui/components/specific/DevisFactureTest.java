/*
 * Exercises the quote and invoice panel against the test database. Rows are written directly with
 * exec, the program's transaction is committed through seen so that its next reads see them, and
 * the panel is then opened and driven on the event thread. forms and combos use index 0 for the
 * quote side and 1 for the invoice side. In each combo, index 0 starts a new document and index 1
 * loads the first listed existing one. Generation writes a spreadsheet into a temp directory,
 * whose cells are read back with POI, and closing the panel links the chosen documents to the row
 * selected in the table that opened it.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.model.DevisFactureHelper.DF;
import org.dorbeza.feelingbetter.model.autogen.Paiement;
import org.dorbeza.feelingbetter.tabs.DevisFactureTab;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.junit.jupiter.api.Test;

class DevisFactureTest {
	/**
	 * Today's month and two-digit year between slashes, the middle part of the document names
	 * checked below.
	 */
	static final String MONTH_YEAR = new SimpleDateFormat("/MM/yy/").format(new Date());

	/** A new person with an address. */
	static int person(String nom) throws Exception {
		mainWindow();
		// The value exec returns serves as the new person's id in every test.
		return exec("INSERT INTO personne (nom, prenom, adresse, code_postal, ville) VALUES (?, 'Zoé', '3 rue Haute', '75011', 'Paris')", nom);
	}

	/** Waits for the dialog, once something opened it, and its lists. */
	static DevisFacturePanel shown(DevisFacturePanel d) throws Exception {
		// Both combos load their lists in the background, so the panel counts as ready only once
		// it is showing and neither is still waiting.
		await("the dialog", () -> d.getView().isShowing() && !d.combos[0].isWaitingForResult() && !d.combos[1].isWaitingForResult());
		return d;
	}

	/** Ends the program's transaction, so its next reads see the rows the test wrote. */
	static void seen() throws Exception {
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
	}

	static DevisFacturePanel get(int idPersonne) throws Exception {
		DevisFacturePanel[] d = new DevisFacturePanel[1];
		seen();
		onEdt(() -> d[0] = DevisFacturePanel.get(null, idPersonne));
		return d[0];
	}

	static DevisFacturePanel open(int idPersonne) throws Exception {
		DevisFacturePanel d = get(idPersonne);
		// Shown later on the event thread rather than through onEdt, with shown then waiting for
		// it.
		SwingUtilities.invokeLater(() -> d.getView().setVisible(true));
		return shown(d);
	}

	static void click(DevisFacturePanel d, Action a) throws Exception {
		// The button is found by its action, not by its text.
		onEdt(() -> find(d.getView(), AbstractButton.class, b -> b.getAction() == a).doClick());
	}

	static void awaitValue(String what, Object expected, String sql, Object... params) throws Exception {
		await(what, () -> {
			// A query that fails counts as not matching yet, so errors during the wait only delay
			// the result.
			try { return Objects.equals(expected, value(sql, params)); } catch (Exception e) { return false; }
		});
	}

	@Test
	void createModifyReloadAndCloseAQuote() throws Exception {
		int p = person("Quote");
		DevisFacturePanel d = open(p);
		TableForm<?> f = d.forms[0];
		// Index 0 is the entry for a new quote.
		onEdt(() -> d.combos[0].setSelectedIndex(0));
		onEdt(() -> {
			find((JComponent) f.getView(Col.nom_devis), JTextField.class, t -> true).setText("ZQ");
			f.setValue(Col.montant, 120);
		});
		await("the next number", () -> f.getValue(Col.num_devis) != null);
		click(d, f.getInsertAction());
		awaitValue("the quote", 120, "SELECT montant FROM devis WHERE id_personne = ?", p);
		Object num = value("SELECT num_devis FROM devis WHERE id_personne = ?", p);
		// The name is prefix, month and year, a three-digit number and a letter: number 7 gives
		// ZQ/MM/yy/007/L, with today's month and year.
		String nom = String.format("ZQ%s%03d/L", MONTH_YEAR, num);
		assertEquals(nom, value("SELECT nom_devis FROM devis WHERE id_personne = ?", p));

		// The combo now lists the new-quote entry plus the saved quote.
		await("the new quote listed", () -> d.combos[0].getItemCount() == 2);
		onEdt(() -> d.combos[0].setSelectedIndex(1));
		// Waits until the saved quote is loaded and can be updated.
		await("the quote loaded", () -> nom.equals(f.getValue(Col.nom_devis)) && f.getUpdateAction().isEnabled());
		onEdt(() -> f.setValue(Col.montant, 150));
		click(d, f.getUpdateAction());
		awaitValue("the change", 150, "SELECT montant FROM devis WHERE id_personne = ?", p);
		click(d, d.closeAction);
		await("the dialog closed", () -> !d.getView().isShowing());
	}

	@Test
	void closingLinksTheChosenQuoteAndInvoiceToTheSelectedPayment() throws Exception {
		int p = person("Payment");
		int paiement = exec("INSERT INTO paiement (id_personne, montant, type) VALUES (?, 80, 'CB')", p);
		int[] df = documents(p);
		// A table of the person's payments, the kind of list a payment tab would show.
		QueryTable t = chooseFrom(new QueryTable(Paiement.columns, null, Query.paiementsPers), p);
		awaitValue("the quote linked", df[0], "SELECT id_devis FROM paiement WHERE id_paiement = ?", paiement);
		awaitValue("the invoice linked", df[1], "SELECT id_facture FROM paiement WHERE id_paiement = ?", paiement);
		// The table reloads after closing and shows the invoice id on its row.
		await("the table showing it", () -> Integer.valueOf(df[1]).equals(t.getValueAt(0, Col.id_facture)));
	}

	@Test
	void closingLinksOnlyTheQuoteToTheSelectedRentalWhichHasNoInvoice() throws Exception {
		int p = person("Rental");
		// A tenant row, a room and a rental for today from 10:00 to 11:00 give the table its
		// single row.
		exec("INSERT INTO locataire (id_personne) VALUES (?)", p);
		int salle = exec("INSERT INTO salle (nom_salle, tarif_sem_ht, tarif_sem_soir_ht, tarif_wke_ht, tarif_wke_soir_ht)"
				+ " VALUES ('Salle DF', 1, 1, 1, 1)");
		int location = exec("INSERT INTO location (id_personne, id_salle, debut, fin, debut_heure, fin_heure)"
				+ " VALUES (?, ?, CURDATE(), CURDATE(), '10:00', '11:00')", p, salle);
		int[] df = documents(p);
		chooseFrom(new QueryTable(null, Arrays.asList(Col.nom, Col.debut), Query.locationsPers), p);
		awaitValue("the quote linked", df[0], "SELECT id_devis FROM location WHERE id_location = ?", location);
		// After the link, lets pending events run, so any error dialog would already be showing.
		flushEdt();
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()), "an error dialog");
	}

	/** A quote and an invoice of the person, with their ids. */
	static int[] documents(int p) throws Exception {
		// Both documents carry number 1 and the same name; exec returns each new id.
		return new int[] {
				exec("INSERT INTO devis (id_personne, num_devis, nom_devis) VALUES (?, 1, 'PP/01/26/001/C')", p),
				exec("INSERT INTO facture (id_personne, num_facture, nom_facture) VALUES (?, 1, 'PP/01/26/001/C')", p) };
	}

	/** Opens the dialog from the table's only row, as its "Devis/Facture" button does. */
	static DevisFacturePanel openFrom(QueryTable t, int p) throws Exception {
		JComponent[] panel = new JComponent[1];
		seen();
		onEdt(() -> {
			// The header panel holds the Devis/Facture button, built from the create action bound
			// to t.
			panel[0] = t.headerPanel(true, false, true, new DevisFacturePanel.CreateDevisFactureAction(t));
			t.setParams(p);
		});
		await("the row", () -> t.getRowCount() == 1);
		onEdt(() -> t.setRowSelectionInterval(0, 0));
		// Fetched before the click: shown(d) expects the button to show this same panel.
		DevisFacturePanel d = get(p);
		// Clicked later on the event thread, as open does with setVisible.
		SwingUtilities.invokeLater(() -> button(panel[0], "Devis/Facture").doClick());
		return shown(d);
	}

	/** Opens the dialog from the table's only row, chooses both and closes. */
	static QueryTable chooseFrom(QueryTable t, int p) throws Exception {
		DevisFacturePanel d = openFrom(t, p);
		onEdt(() -> {
			// Index 1 in each combo is the document made by documents(p).
			d.combos[0].setSelectedIndex(1);
			d.combos[1].setSelectedIndex(1);
		});
		click(d, d.closeAction);
		return t;
	}

	static Sheet generate(DevisFacturePanel d, int side, String nom) throws Exception {
		File dir = Files.createTempDirectory("df").toFile();
		// The <num> placeholder in both paths is replaced by the document name, with its slashes
		// turned into dashes, as the expected file name below shows.
		Config.put(C.devisPath, dir + "/<num>.xlsx");
		Config.put(C.facturePath, dir + "/<num>.xlsx");
		// Générer is looked up in the same container as the Créer button of the chosen side.
		AbstractButton creer = find(d.getView(), AbstractButton.class, b -> b.getAction() == d.forms[side].getInsertAction());
		click(d, button(creer.getParent(), "Générer").getAction());
		// For example GX/MM/yy/901/C becomes GX-MM-yy-901-C.xlsx.
		File out = new File(dir, nom.replace("/", "-") + ".xlsx");
		// File.length is 0 for a missing file, so this waits both for the file to exist and for it
		// to have content.
		await("the document", () -> out.length() > 0);
		try (XSSFWorkbook wb = new XSSFWorkbook(out)) {
			return wb.getSheetAt(0);
		}
	}

	static String cell(Sheet s, int r, int c) {
		// Row and column are zero-based POI indexes, and the value is trimmed.
		return s.getRow(r).getCell(c).getStringCellValue().trim();
	}

	@Test
	void generateSavesThenWritesTheQuoteWithAllItsPurchases() throws Exception {
		int p = person("Generate");
		int prod = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('C', 'Salsa', 100, '2020-01-01', '2030-01-01')");
		int prod2 = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('C', 'Tango', 100, '2020-01-01', '2030-01-01')");
		String nom = "GX" + MONTH_YEAR + "901/C";
		// The stored amount is 10, so the later check shows that the 200 typed into the form was
		// saved by Générer.
		int devis = exec("INSERT INTO devis (id_personne, num_devis, nom_devis, montant) VALUES (?, 901, ?, 10)", p, nom);
		for (int prd : new int[] {prod, prod2})
			exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin, id_devis) VALUES (?, ?, 100, '2026-01-01', '2026-06-30', ?)", p, prd, devis);
		DevisFacturePanel d = open(p);
		await("the quote listed", () -> d.combos[0].getItemCount() == 2);
		onEdt(() -> d.combos[0].setSelectedIndex(1));
		await("the quote loaded", () -> nom.equals(d.forms[0].getValue(Col.nom_devis)));
		// The form now differs from the database, and generation must save it before writing.
		onEdt(() -> d.forms[0].setValue(Col.montant, 200));
		Sheet s = generate(d, 0, nom);
		// Expected cells: last name, full name, postcode with town, document name, payment label,
		// the purchased product names joined, and the form's amount.
		assertEquals("Generate", cell(s, 8, 2));
		assertEquals("Generate Zoé", cell(s, 9, 2));
		assertEquals("75011 Paris", cell(s, 12, 2));
		assertEquals(nom, cell(s, 16, 2));
		assertEquals("Carte", cell(s, 21, 1));
		assertEquals("Salsa, Tango", cell(s, 26, 1));
		assertEquals("200", cell(s, 26, 2));
		awaitValue("the change saved", 200, "SELECT montant FROM devis WHERE id_devis = ?", devis);
		click(d, d.closeAction);
	}

	@Test
	void generateOnANewInvoiceCreatesItFirst() throws Exception {
		int p = person("NewInvoice");
		DevisFacturePanel d = open(p);
		TableForm<?> f = d.forms[1];
		// Starts a new invoice; the listener records the name each time it changes.
		onEdt(() -> d.combos[1].setSelectedIndex(0));
		String[] nom = new String[1], told = new String[1];
		onEdt(() -> {
			f.addValueChangedListener(Col.nom_facture, e -> told[0] = (String) e.getNewValue());
			find((JComponent) f.getView(Col.nom_facture), JTextField.class, t -> true).setText("NI");
			// The letter chosen in the name's combo becomes the suffix after the last slash.
			find((JComponent) f.getView(Col.nom_facture), JComboBox.class, t -> true).setSelectedItem("S");
			f.setValue(Col.montant, 75);
		});
		onEdt(() -> {
			nom[0] = (String) f.getValue(Col.nom_facture);
			// The listener saw the final name, so listeners are told about the computed value.
			assertEquals(nom[0], told[0]);
		});
		assertTrue(nom[0].startsWith("NI" + MONTH_YEAR) && nom[0].endsWith("/S"), nom[0]);
		Sheet s = generate(d, 1, nom[0]);
		assertEquals(nom[0], cell(s, 16, 2));
		assertEquals("75", cell(s, 26, 2));
		// Generating a new invoice created its row first.
		assertEquals(nom[0], value("SELECT nom_facture FROM facture WHERE id_personne = ?", p));
		click(d, d.closeAction);
	}

	@Test
	void aNewQuoteOrInvoiceAfterAChosenOneTakesTheNextNumberAndIsLinked() throws Exception {
		int p = person("Twice");
		int prod = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('C', 'Salsa deux', 100, '2020-01-01', '2030-01-01')");
		int achat = exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 100, '2026-01-01', '2026-06-30')", p, prod);
		documents(p);
		DevisFacturePanel d = openFrom(new QueryTable(null, Arrays.asList(Col.nom_produit), Query.achatsPers), p);
		String[] nom = new String[1], last = new String[2];
		// Each DF value indexes forms and combos by its ordinal and supplies the table, name and
		// id column names used in the SQL.
		for (DF df : DF.values()) {
			TableForm<?> f = d.forms[df.ordinal()];
			String num = "SELECT num_" + df.t + " FROM " + df.t + " WHERE " + df.nom + " = ?";
			Integer previous = null;
			for (boolean first : new boolean[] { true, false }) {
				// a document chosen, then none: a new one, recorded by Creer the first time, by Générer the second
				onEdt(() -> d.combos[df.ordinal()].setSelectedIndex(1));
				await("a document loaded", () -> f.getUpdateAction().isEnabled());
				onEdt(() -> {
					d.combos[df.ordinal()].setSelectedIndex(0);
					find((JComponent) f.getView(df.nom), JTextField.class, t -> true).setText("TW");
				});
				// The name string contains null until the number is filled in, so this waits for a
				// complete name.
				await("a new one numbered", () -> f.getInsertAction().isEnabled() && !(nom[0] = "" + f.getValue(df.nom)).contains("null"));
				if (first) click(d, f.getInsertAction());
				else assertEquals(nom[0], cell(generate(d, df.ordinal(), nom[0]), 16, 2));
				awaitValue(nom[0] + " recorded", 1L, "SELECT COUNT(*) FROM " + df.t + " WHERE " + df.nom + " = ?", nom[0]);
				// The second new document takes the number after the first: previous + 1.
				if (!first) assertEquals(previous + 1, value(num, nom[0]));
				previous = (Integer) value(num, nom[0]);
			}
			// The last document of each kind is the one the purchase must be linked to after
			// closing.
			last[df.ordinal()] = nom[0];
		}
		click(d, d.closeAction);
		// Joins the purchase to each document table through its id and compares the linked name.
		for (DF df : DF.values())
			awaitValue("the purchase linked", last[df.ordinal()], "SELECT " + df.nom + " FROM achat JOIN " + df.t + " USING (" + df.id + ") WHERE id_achat = ?", achat);
	}

	@Test
	void numberingCountsTheRunningSchoolYearOnly() throws Exception {
		int p = person("Numbering");
		Calendar start = Calendar.getInstance();
		// Start of the school year: 1 September of this year from September on, otherwise of the
		// previous year.
		start.set(start.get(Calendar.YEAR) - (start.get(Calendar.MONTH) < Calendar.SEPTEMBER ? 1 : 0), Calendar.SEPTEMBER, 1, 12, 0, 0);
		// Number 41 counts, being dated on the first day of the year; number 95 is dated two days
		// earlier, in the previous year, so it is ignored and the next number is 42.
		exec("INSERT INTO facture (id_personne, num_facture, nom_facture, ctime) VALUES (?, 41, 'N1', ?)", p, start.getTime());
		start.add(Calendar.DAY_OF_MONTH, -2);
		exec("INSERT INTO facture (id_personne, num_facture, nom_facture, ctime) VALUES (?, 95, 'N2', ?)", p, start.getTime());
		DevisFacturePanel d = open(p);
		DevisFactureNum num = (DevisFactureNum) d.forms[1].get(Col.nom_facture);
		// Recomputes the number explicitly.
		onEdt(num::updateNum);
		await("the next number", () -> Integer.valueOf(42).equals(num.getNumInt()));
		click(d, d.closeAction);
	}

	@Test
	void dfTabFactureButtonOpensTheSelectedInvoice() throws Exception {
		int p = person("Tab");
		int facture = exec("INSERT INTO facture (id_personne, num_facture, nom_facture) VALUES (?, 2, 'TB/01/26/002/S')", p);
		DevisFactureTab<?>[] tab = new DevisFactureTab[1];
		onEdt(() -> {
			tab[0] = new DevisFactureTab<>();
			// The tab is built apart from the main window and loaded with initialUpdate.
			tab[0].initialUpdate();
		});
		QueryTable[] tables = new QueryTable[2];
		seen();
		onEdt(() -> {
			// the quotes table comes first, the invoices one second
			tables[0] = find(tab[0], QueryTable.class, x -> true);
			tables[1] = find(tab[0], QueryTable.class, x -> x != tables[0]);
			tables[0].setParams(p);
			tables[1].setParams(p);
		});
		await("the invoice", () -> tables[1].getRowCount() == 1);
		onEdt(() -> tables[1].setRowSelectionInterval(0, 0));
		// Fetched before the click, so shown(d) waits on the panel the Facture button shows.
		DevisFacturePanel d = get(p);
		SwingUtilities.invokeLater(() -> button(tab[0], "Facture").doClick());
		shown(d);
		// The Facture button loads the selected invoice into the invoice side.
		await("the invoice loaded", () -> Integer.valueOf(facture).equals(d.forms[1].getValue(Col.id_facture)));
		click(d, d.closeAction);
		await("the dialog closed", () -> !d.getView().isShowing());
	}
}
