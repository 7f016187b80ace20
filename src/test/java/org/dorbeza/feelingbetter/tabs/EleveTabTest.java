/*
 * Tests the Élèves list (search, sort, birthdays, add, edit, delete, export, Ctrl+F) and holds the
 * helpers that EleveDetailsTest imports statically. tab() shows the tab, student() inserts a
 * personne and then its eleve row, and fresh() ends the program's transaction on the event thread.
 * search() and open() type in the toolbar field and wait for the list, and detail() selects a
 * sub-tab by title. Each test writes rows, commits, drives the widgets through onEdt, and waits
 * for asynchronous loads before it asserts against the database or the widgets.
 */
package org.dorbeza.feelingbetter.tabs;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.junit.jupiter.api.Test;

/** The students list: search, sort, birthdays, add, edit, delete, export, Ctrl+F. */
class EleveTabTest {

	/** The Élèves tab, shown, with its list built. */
	static EleveTab tab() throws Exception {
		MainWindowCreator mwc = mainWindow();
		EleveTab t = find(mwc.getMainWindow(), EleveTab.class, x -> true);
		onEdt(() -> mwc.setSelectedTab(t));
		// The list table is built only after the tab is selected, so callers wait until it exists.
		await("the list", () -> t.table != null);
		return t;
	}

	/** A new student with the given names; returns the id. */
	static int student(String nom, String prenom) throws Exception {
		return student(null, nom, prenom);
	}

	/**
	 * With id0 null, the database assigns the id; the id exec returns is then reused for the eleve
	 * row.
	 */
	static int student(Integer id0, String nom, String prenom) throws Exception {
		int id = exec("INSERT INTO personne (id_personne, nom, prenom) VALUES (?, ?, ?)", id0, nom, prenom);
		exec("INSERT INTO eleve (id_personne) VALUES (?)", id);
		fresh();
		return id;
	}

	/** Ends the program's transaction, so its next reads see what the tests wrote. */
	static void fresh() throws Exception {
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
	}

	/** Whether the query finds a row, for waits. */
	static boolean found(String sql, Object... params) {
		try {
			// The SQLException is wrapped so that found can be used directly inside await lambdas
			// and assertions.
			return !rows(sql, params).isEmpty();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	static JTextField searchField(EleveTab t) {
		// The search field is the first text field inside the first toolbar of the tab.
		return find(find(t, JToolBar.class, x -> true), JTextField.class, x -> true);
	}

	/** Types the text in the search field and waits for the list to hold the given names, sorted. */
	static void search(EleveTab t, String text, String... noms) throws Exception {
		onEdt(() -> searchField(t).setText(text));
		// The names are compared after sorting, so row order does not matter. With no names given,
		// as in search(t, "Neuvecreer"), it waits for an empty list.
		await("the list for " + text + " to hold " + List.of(noms), () -> List.of(noms).equals(noms(t.table).stream().sorted().toList()));
	}

	static List<String> noms(QueryTable table) {
		List<String> res = new ArrayList<>();
		// The nom column is read by Col, not by index, and each value is cast to String.
		for (int r = 0; r < table.getRowCount(); r++)
			res.add((String) table.getValueAt(r, Col.nom));
		return res;
	}

	@Test
	void searchFindsByNameRelativeAndNumberAndSorts() throws Exception {
		EleveTab t = tab();
		// Numbers of three digits or more are searched as numbers, the sponsor's too.
		int a = student(7301, "Zarbalou", "Anne"), b = student("Zarboulin", "Basile");
		exec("UPDATE eleve SET id_parrain = ? WHERE id_personne = ?", a, b);
		fresh();
		search(t, "Zarb", "Zarbalou", "Zarboulin");
		// A name followed by an initial still lists both students here.
		search(t, "Zarbalou A", "Zarbalou", "Zarboulin");
		search(t, "" + b, "Zarboulin");
		search(t, "" + a, "Zarbalou", "Zarboulin");
		onEdt(() -> searchField(t).setText("Zarb"));
		JComboBox<?> sort = find(find(t, JToolBar.class, x -> true), JComboBox.class, x -> true);
		// Index 2 of the sort combo is expected to order by name; the list is then compared
		// unsorted.
		onEdt(() -> sort.setSelectedIndex(2));
		await("the list sorted by name", () -> List.of("Zarbalou", "Zarboulin").equals(noms(t.table)));
	}

	/** The toolbar button of the action with the given name or tooltip. */
	static AbstractButton tool(EleveTab t, String name) {
		// Matches a button whose action's NAME or whose tooltip equals the given text.
		return find(t, AbstractButton.class, b -> b.getAction() != null
				&& (name.equals(b.getAction().getValue(Action.NAME)) || name.equals(b.getToolTipText())));
	}

	@Test
	void birthdaysShowTodaysBirthdays() throws Exception {
		EleveTab t = tab();
		// Born 20 years ago today. The row is only in personne, with no eleve row, and must still
		// appear in the birthdays list.
		exec("INSERT INTO personne (nom, prenom, naissance) VALUES ('Natalie', 'Anni', CURDATE() - INTERVAL 20 YEAR)");
		fresh();
		List<JDialog> shown = whenDialog(d -> "Anniversaires".equals(d.getTitle()), d -> {});
		// invokeLater, not onEdt, so the test thread can go on while the dialog is open and read
		// it itself.
		SwingUtilities.invokeLater(() -> tool(t, "Anniversaires").doClick());
		await("the dialog", () -> !shown.isEmpty());
		QueryTable b = find(shown.get(0), QueryTable.class, x -> true);
		await("the birthday", () -> noms(b).contains("Natalie"));
		assertTrue(b.getParent().getWidth() > 100, "the list is wide enough to read");
		onEdt(() -> button(shown.get(0), "OK").doClick());
	}

	/** The details sub-tab with the given title, selected. */
	static Container detail(EleveTab t, String title) throws Exception {
		// The sub-tab titles begin with a space, so callers pass them as " Cours" or " Éditer".
		JTabbedPane d = find(t, JTabbedPane.class, x -> x.indexOfTab(title) >= 0);
		onEdt(() -> d.setSelectedIndex(d.indexOfTab(title)));
		return (Container) d.getComponentAt(d.indexOfTab(title));
	}

	/** The text field of the form field with the given label. */
	static JTextField field(Container c, String name) {
		return find(c, JTextField.class, x -> name.equals(x.getName()));
	}

	@Test
	void insertCreatesPersonneThenEleveAndListsIt() throws Exception {
		EleveTab t = tab();
		// No search left to answer, whose rows would end the new row
		search(t, "Neuvecreer");
		onEdt(() -> tool(t, "Ajouter cet Élève").doClick());
		JTabbedPane d = find(t, JTabbedPane.class, x -> x.indexOfTab(" Éditer") >= 0);
		// Adding a student switches the details to the edit sub-tab.
		assertEquals(" Éditer", d.getTitleAt(d.getSelectedIndex()));
		Container edit = detail(t, " Éditer");
		onEdt(() -> {
			field(edit, "Nom").setText("Neuvecreer");
			field(edit, "Prénom").setText("Inès");
			button(edit, "Creer").doClick();
		});
		// Read right after the click, so the click inserts the personne before it returns.
		Object id = value("SELECT id_personne FROM personne WHERE nom = 'Neuvecreer'");
		assertNotNull(id);
		assertEquals(id, value("SELECT id_personne FROM eleve WHERE id_personne = ?", id));
		search(t, "Neuvecreer", "Neuvecreer");
	}

	/** Searches the student and selects it in the list. */
	static void open(EleveTab t, Object search, String nom) throws Exception {
		// The search text is a number or a name, and the list must then hold exactly one student,
		// row 0, which gets selected.
		search(t, "" + search, nom);
		onEdt(() -> t.table.setRowSelectionInterval(0, 0));
	}

	@Test
	void modifierSavesBothTablesAndShowsTheNewValues() throws Exception {
		EleveTab t = tab();
		int id = student(7401, "Avantmodif", "Marc");
		open(t, id, "Avantmodif");
		Container edit = detail(t, " Éditer");
		await("the form", () -> "Avantmodif".equals(field(edit, "Nom").getText()));
		onEdt(() -> {
			field(edit, "Nom").setText("Apresmodif");
			// The combo is found by its component name, and Flyer must land in the eleve table
			// while the name lands in personne.
			find(edit, JComboBox.class, x -> "Info Feeling".equals(x.getName())).setSelectedItem("Flyer");
			button(edit, "Modifier").doClick();
		});
		assertEquals("Apresmodif", value("SELECT nom FROM personne WHERE id_personne = ?", id));
		assertEquals("Flyer", value("SELECT info_feeling FROM eleve WHERE id_personne = ?", id));
		await("the list", () -> noms(t.table).contains("Apresmodif"));
		await("the form", () -> "Apresmodif".equals(field(edit, "Nom").getText()));
	}

	@Test
	void supprimerAfterConfirmationAndExporterWritesXls() throws Exception {
		EleveTab t = tab();
		int id = student(7501, "Exportdel", "Eva");
		open(t, id, "Exportdel");
		File xls = new File(System.getProperty("java.io.tmpdir"), "eleves" + System.nanoTime());
		whenDialog(d -> find(d, JFileChooser.class, x -> true) != null, d -> {
			JFileChooser fc = find(d, JFileChooser.class, x -> true);
			fc.setSelectedFile(xls);
			fc.approveSelection();
		});
		// Opening the file may fail here, which the program reports in a message.
		whenDialog(d -> find(d, JLabel.class, l -> String.valueOf(l.getText()).contains("exporté")) != null,
				d -> button(d, "OK").doClick());
		// invokeLater, because the file chooser and the message dialog are answered by the
		// handlers above while the click runs.
		SwingUtilities.invokeLater(() -> tool(t, "Exporter ces Élève").doClick());
		File written = new File(xls.getPath() + ".xls");
		await("the export", () -> written.length() > 0);
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(written))) {
			// The sheet's row 1, cell 2 must hold the student's surname.
			assertEquals("Exportdel", wb.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
		}
		// Registered before the click so the delete confirmation is answered "Oui".
		answer("Oui");
		onEdt(() -> tool(t, "Supprimer ces Élève").doClick());
		assertNull(value("SELECT id_personne FROM eleve WHERE id_personne = ?", id));
		await("the list emptied", () -> t.table.getRowCount() == 0);
	}

	@Test
	void ctrlFFromAnotherTabFocusesTheSearch() throws Exception {
		// The shortcut goes to the main window built last, so this test builds its own.
		connect();
		// A one-element array lets the event-thread lambda return the window creator it builds.
		MainWindowCreator[] mwc = new MainWindowCreator[1];
		onEdt(() -> {
			mwc[0] = new MainWindowCreator();
			mwc[0].getMainWindow().setVisible(true);
			mwc[0].connected();
		});
		EleveTab t = find(mwc[0].getMainWindow(), EleveTab.class, x -> true);
		JTabbedPane tabs = (JTabbedPane) t.getParent();
		await("the Profs tab", () -> tabs.indexOfTab("Profs") >= 0 && t.table != null);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Profs")));
		// The key event is posted only once some component owns the focus.
		await("a focus owner", () -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
		onEdt(() -> Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(tabs, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F, KeyEvent.CHAR_UNDEFINED)));
		// Ctrl+F pressed on another tab must switch back to the Élèves tab and focus its search
		// field.
		await("the search focused", () -> tabs.getSelectedComponent() == t && searchField(t).isFocusOwner());
		onEdt(() -> mwc[0].getMainWindow().dispose());
	}

	/** A course running this year, every day; returns its id. */
	static int cours(String nom) throws Exception {
		// Runs every day of the week from a month ago to a month ahead, so it has a session today
		// and its first session a month ago.
		return exec("INSERT INTO cours (nom_cours, debut, fin, debut_heure, fin_heure, jours, montant_paye) VALUES (?,"
				+ " CURDATE() - INTERVAL 1 MONTH, CURDATE() + INTERVAL 1 MONTH, '10:00', '11:00',"
				+ " 'lundi,mardi,mercredi,jeudi,vendredi,samedi,dimanche', 30)", nom);
	}

	/** The labels' texts under the container. */
	static List<String> texts(Container c) {
		List<String> res = new ArrayList<>();
		// The predicate records each label's text and then answers false, so find visits every
		// label and matches none.
		find(c, JLabel.class, l -> res.add(l.getText()) && false);
		return res;
	}

	@Test
	void resumeShowsDataBalanceAndCoursesFollowed() throws Exception {
		EleveTab t = tab();
		int id = student(7601, "Resumee", "Rita");
		// The balance is set directly, and the résumé must show it with two decimals, "-42.50".
		exec("UPDATE personne SET tel_portable = '0611223344', db_balance = -42.50 WHERE id_personne = ?", id);
		exec("INSERT INTO presence (id_eleve, id_cours, instance) VALUES (?, ?, CURDATE())", id, cours("Salsa résumé"));
		fresh();
		open(t, id, "Resumee");
		Container r = detail(t, " Résumé");
		await("the data", () -> texts(r).containsAll(List.of("Resumee", "Rita", "0611223344", "-42.50")));
		QueryTable cs = find(r, QueryTable.class, x -> true);
		await("the course", () -> cs.getRowCount() == 1 && "Salsa résumé".equals(cs.getValueAt(0, Col.nom_cours)));
	}

	@Test
	void mettreAJourLesBalancesShowsTheNewBalanceInTheListAndTheResume() throws Exception {
		EleveTab t = tab();
		int id = student("Balancee", "Bea");
		// Purchase 80, paid 50 by CB and 20 by DECOMPTE: the recomputed balance is 50 + 20 - 80 =
		// -10.00.
		int prod = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('I', 'Inscr balance', 80, CURDATE(), CURDATE())");
		exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 80, CURDATE(), CURDATE())", id, prod);
		exec("INSERT INTO paiement (id_personne, montant, type) VALUES (?, 50, 'CB'), (?, 20, 'DECOMPTE')", id, id);
		fresh();
		open(t, "Balancee", "Balancee");
		Container r = detail(t, " Résumé");
		await("the data", () -> texts(r).contains("Balancee"));
		JFrame w = (JFrame) SwingUtilities.getWindowAncestor(t);
		// The item is looked up in the popup of the window's second menu.
		onEdt(() -> find(w.getJMenuBar().getMenu(1).getPopupMenu(), JMenuItem.class, m -> "Mettre à jour les balances".equals(m.getText())).doClick());
		// The new balance must show both in the résumé labels and in the list's db_balance column.
		await("the new balance", () -> texts(r).contains("-10.00") && new BigDecimal("-10.00").equals(t.table.getValueAt(0, Col.db_balance)));
	}

	@Test
	void sameQueryOnTwoQueryThreadsGivesEachItsOwnRows() throws Exception {
		connect();
		int id = student(7402, "Deuxfois", "Dora");
		for (int i = 0; i < 30; i++) {
			// Synchronized, because the two answers arrive from query threads, not from the test
			// thread.
			List<ResultSet> got = Collections.synchronizedList(new ArrayList<>());
			for (int k = 0; k < 2; k++)
				new QueryParams.SelectParams(TableView.personne.getDetailQ(), id).submit((q, rs, e) -> got.add(rs));
			await("both answers", () -> got.size() == 2);
			assertNotSame(got.get(0), got.get(1));
		}
	}
}
