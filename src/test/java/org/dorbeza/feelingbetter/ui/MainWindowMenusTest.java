/*
 * Drives the main window's menus through real clicks and checks what each entry does to the
 * dialogs, the settings file and the database. Menu items are reached by their path of texts
 * through item. Each dialog a click raises is answered by a handler registered beforehand with
 * reply or whenDialog, so registration must come before the onEdt click. press copies an option
 * pane's message onto the dialog's root pane before clicking, and message(d) reads it from there
 * afterwards. Tests that close the database reconnect through reopen in a finally block, so later
 * tests still have a connection.
 */
package org.dorbeza.feelingbetter.ui;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.JULLogger;
import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.dialog.InsertEleve;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJCheckBox;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJTextField;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.dorbeza.feelingbetter.ui.generic.UserInputFields;
import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class MainWindowMenusTest {

	/** The menu item at the end of the path of menu texts. */
	static JMenuItem item(JFrame w, String... path) {
		MenuElement e = w.getJMenuBar();
		for (String text : path) {
			// A JMenu's own sub element is its popup menu, so for a menu the items are read from
			// the popup; the menu bar lists its menus directly.
			MenuElement[] subs = e instanceof JMenu ? ((JMenu) e).getPopupMenu().getSubElements() : e.getSubElements();
			e = null;
			// When several items share the text the last one wins; when none matches e stays null,
			// so a wrong last text makes the method return null.
			for (MenuElement s : subs)
				if (text.equals(((JMenuItem) s).getText())) e = s;
		}
		return (JMenuItem) e;
	}

	/**
	 * Answers dialogs whose title equals title exactly; tests read the returned list's size and
	 * first element to see which such dialogs appeared.
	 */
	static List<JDialog> reply(String title, Consumer<JDialog> action) {
		return whenDialog(d -> title.equals(d.getTitle()), action);
	}

	/** Keeps the message, which the option pane drops once closed, then clicks the button. */
	static Consumer<JDialog> press(String text) {
		return d -> {
			// The predicate accepting anything takes the first option pane found; a dialog without
			// one is still clicked but stores no message, so message(d) then gives null.
			JOptionPane p = find(d, JOptionPane.class, x -> true);
			if (p != null) d.getRootPane().putClientProperty("message", String.valueOf(p.getMessage()));
			button(d, text).doClick();
		};
	}

	/**
	 * Reads the pane while the dialog is still open, so it can serve as a whenDialog predicate;
	 * false when the dialog has no option pane.
	 */
	static boolean message(JDialog d, String start) {
		JOptionPane p = find(d, JOptionPane.class, x -> true);
		return p != null && String.valueOf(p.getMessage()).startsWith(start);
	}

	/**
	 * Gives the message stored by press, so it only has a value for dialogs that press closed.
	 */
	static String message(JDialog d) {
		return (String) d.getRootPane().getClientProperty("message");
	}

	static JFrame window() throws Exception {
		return (JFrame) mainWindow().getMainWindow();
	}

	/** Reconnects as the program does, after a test closed the database. */
	static void reopen() throws SQLException {
		UIHelper.setLogger(new JULLogger("test"));
		DatabaseHelper.connect(URL, USER, PASSWORD, false);
	}

	@Test
	void reconnexionShowsTheConnectDialogAndRebuildsTheTabs() throws Exception {
		JFrame w = window();
		JTabbedPane tabs = find(w, JTabbedPane.class, t -> true);
		await("the tabs", () -> tabs.getTabCount() == 6);
		// Keeps tab 0's component, because the rebuild can only be told apart by identity: the
		// count is 6 both before and after.
		Component before = tabs.getComponentAt(0);
		List<JDialog> seen = reply("Connexion à la base", press("OK"));
		onEdt(() -> item(w, "Fichier", "Reconnexion").doClick());
		// The connect dialog was answered exactly once during the click.
		assertEquals(1, seen.size());
		await("new tabs", () -> tabs.getTabCount() == 6 && tabs.getComponentAt(0) != before);
	}

	@Test
	void redemarrerOutsideAJarAsksForAManualRestart() throws Exception {
		JFrame w = window();
		List<JDialog> seen = reply("Message", press("OK"));
		onEdt(() -> item(w, "Fichier", "Redémarrer").doClick());
		// When the program is not started from a jar, the expected outcome is this message rather
		// than a restart.
		assertEquals("Merci de redémarrer manuellement.", message(seen.get(0)));
	}

	/** Resizes the main window, leaves a row uncommitted, runs the closing, then checks both. */
	static void closeSavesAndCommits(JFrame w, Runnable closing) throws Exception {
		// The width changes from run to run, 801 to 999 since nanoTime may be negative, so a value
		// left by an earlier run cannot satisfy the checks below.
		int width = 900 + (int) (System.nanoTime() % 100);
		Thread.sleep(400);
		onEdt(() -> w.setSize(width, 700));
		// Waits until the resize reached the in-memory settings, so the closing has a new value to
		// save.
		await("the size in the settings", () -> (width + "").equals(Config.getString(C.mwWidth, null)));
		String name = "Quit" + System.nanoTime();
		// The row is written on the program's own connection and not committed here, so finding it
		// after the closing shows that the closing committed it.
		var ps = DatabaseHelper.get().prepareStatement("INSERT INTO categorie (nom_categorie) VALUES (?)");
		ps.setString(1, name);
		ps.executeUpdate();
		onEdt(closing);
		try {
			Properties saved = new Properties();
			// Reads back the user settings file that the closing must have written.
			try (FileInputStream in = new FileInputStream("target/test-user.properties")) {
				saved.load(in);
			}
			assertEquals(width + "", saved.getProperty("mwWidth"));
			assertFalse(Config.isModified());
			assertEquals(1, rows("SELECT 1 FROM categorie WHERE nom_categorie=?", name).size());
			// A closed connection refuses new statements, which shows the closing also closed the
			// database.
			assertThrows(SQLException.class, () -> DatabaseHelper.get().createStatement());
		} finally {
			// Reconnects even when an assertion failed, since the closing leaves no usable
			// connection.
			reopen();
		}
	}

	@Test
	void quitterAndTheCloseBoxSaveTheSettingsAndCommitAndCloseTheDatabase() throws Exception {
		JFrame w = window();
		// Quitter runs FeelingBetter.exit: its close() then System.exit
		closeSavesAndCommits(w, FeelingBetter::close);
		// Under EXIT_ON_CLOSE the closing event would end the test JVM; with DO_NOTHING_ON_CLOSE
		// only the window's listeners react to it.
		w.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		try {
			closeSavesAndCommits(w, () -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		} finally {
			// Restores the close operation the program uses.
			w.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
	}

	@Test
	void appearanceAppliesEachLookAndFeelKeepsItAndChecksItAtTheNextStart() throws Exception {
		MainWindowCreator mwc = mainWindow();
		JFrame w = (JFrame) mwc.getMainWindow();
		try {
			// Goes through every installed look and feel, so the check covers whatever the running
			// JDK provides.
			for (UIManager.LookAndFeelInfo lnf : UIManager.getInstalledLookAndFeels()) {
				onEdt(() -> item(w, "Settings", "Appearance", lnf.getName()).doClick());
				assertEquals(lnf.getClassName(), UIManager.getLookAndFeel().getClass().getName());
				// The root pane's UI class must match what UIManager now hands out, which shows
				// that the component tree was updated and not just the setting.
				assertEquals(UIManager.getUI(w.getRootPane()).getClass(), w.getRootPane().getUI().getClass());
				assertEquals(lnf.getClassName(), Config.getString(C.skin, null));
				MainWindow[] next = new MainWindow[1];
				// A window built after the change reads the saved choice as a new start would, and
				// its menu must mark that choice selected.
				onEdt(() -> next[0] = new MainWindow("Suivante", mwc, 200, 100));
				assertTrue(item(next[0], "Settings", "Appearance", lnf.getName()).isSelected());
				onEdt(next[0]::dispose);
			}
		} finally {
			// Returns to Metal, so later tests run under the same look and feel.
			onEdt(() -> item(w, "Settings", "Appearance", "Metal").doClick());
		}
	}

	@Test
	void aideRendersTheManual() throws Exception {
		JFrame w = window();
		XHTMLPanel[] panel = new XHTMLPanel[1];
		// The predicate captures the first XHTMLPanel whose root box is set, that is whose
		// document has been laid out, so the dialog is only answered once the manual has rendered.
		whenDialog(d -> (panel[0] = find(d, XHTMLPanel.class, p -> p.getRootBox() != null)) != null, press("OK"));
		onEdt(() -> item(w, "Aide", "Aide").doClick());
		assertEquals("Manuel de FeelingBetter", panel[0].getDocumentTitle());
		assertTrue(panel[0].getDocument().getDocumentElement().getTextContent().contains("Reconnexion"));
	}

	@Test
	void aProposShowsTheDatabaseVersion() throws Exception {
		JFrame w = window();
		List<JDialog> seen = reply("Message", press("OK"));
		onEdt(() -> item(w, "Aide", "À propos").doClick());
		assertTrue(message(seen.get(0)).startsWith("Auteur: "));
		assertTrue(message(seen.get(0)).endsWith("Database version: 12"));
	}

	/**
	 * Answers an input dialog by filling its first text field and pressing OK.
	 */
	static Consumer<JDialog> type(String text) {
		return d -> {
			find(d, JTextField.class, f -> true).setText(text);
			button(d, "OK").doClick();
		};
	}

	@Test
	void bugReportArrivesWithTheTypedTextAndTheLogOrShowsTheFailure() throws Exception {
		JFrame w = window();
		// An SMTPS server on a free port; the account logs in as the sender address with secret
		// and receives mail for the developer address.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
		mail.setUser("dev@feeling.test", "sender@feeling.test", "secret");
		mail.start();
		try {
			Config.put(C.senderAddress, "sender@feeling.test");
			Config.put(C.senderPassword, "secret");
			Config.put(C.developerAddress, "dev@feeling.test");
			Config.put(C.smtpHost, "localhost");
			Config.put(C.smtpPort, mail.getSmtps().getPort() + "");
			Config.put(C.smtpSslTrust, "localhost");
			// Both handlers are registered before the click: first the prompt for the description,
			// then the confirmation.
			reply("Saisie", type("Le bouton Créer ne répond plus"));
			List<JDialog> sent = reply("Rapport envoyé", press("OK"));
			onEdt(() -> item(w, "Aide", "Envoyer un rapport de bug").doClick());
			assertEquals(1, sent.size());
			// The report is multipart: its first part carries the typed text and its second the
			// log file, attached under the log's file name.
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("dev@feeling.test", m.getAllRecipients()[0].toString());
			MimeMultipart parts = (MimeMultipart) m.getContent();
			assertTrue(parts.getBodyPart(0).getContent().toString().contains("Le bouton Créer ne répond plus"));
			assertEquals(new File(UIHelper.logger.filePath()).getName(), parts.getBodyPart(1).getFileName());
		} finally {
			mail.stop();
		}
		// the server is gone: the recovery dialog's report fails
		whenDialog(d -> message(d, "Erreur de test"), press("Reporter un bug"));
		// The button leads to the same description prompt as the menu entry.
		reply("Saisie", type("encore"));
		List<JDialog> failed = reply("Rapport non envoyé", press("OK"));
		onEdt(() -> Dialogs.errorRecoveryGui(null, "Erreur de test", new RuntimeException("boum")));
		// The settings still name the stopped server, so exactly one failure dialog is expected.
		assertEquals(1, failed.size());
	}

	/**
	 * In the next file import dialog, ticks the checkbox as asked and picks the file, or with no
	 * file closes the dialog by its close box. Returns the dialog's title.
	 */
	static List<String> choose(File f, boolean overwrite) {
		List<String> titles = new ArrayList<>();
		whenDialog(d -> find(d, JFileChooser.class, x -> true) != null, d -> {
			titles.add(d.getTitle());
			JFileChooser c = find(d, JFileChooser.class, x -> true);
			JCheckBox box = find(d, JCheckBox.class, x -> true);
			// Closes through the close box instead of choosing when no file was asked for, when
			// the dialog has no checkbox, or when the current filter rejects the file, so a dialog
			// that does not fit the request is dismissed rather than given the file.
			if (f == null || box == null || !c.getFileFilter().accept(f)) {
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				return;
			}
			box.setSelected(overwrite);
			c.setSelectedFile(f);
			c.approveSelection();
		});
		return titles;
	}

	/**
	 * Wraps the rows in a dataroot document; the temp file is removed when the JVM exits.
	 */
	static File xml(String rows) throws Exception {
		File f = File.createTempFile("adh", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataroot>\n" + rows + "</dataroot>\n");
		return f;
	}

	/**
	 * A null nom leaves out the Nom element entirely, which the import tests use to build a row
	 * whose insert fails.
	 */
	static String row(int code, String civilite, String nom, String prenom) {
		return "  <row>\n    <CODE>" + code + "</CODE>\n    <Civilite>" + civilite + "</Civilite>\n"
				+ (nom == null ? "" : "    <Nom>" + nom + "</Nom>\n") + "    <Prenom>" + prenom + "</Prenom>\n"
				+ "    <Date_Naiss>1980-05-12</Date_Naiss>\n    <Competiteur>True</Competiteur>\n  </row>\n";
	}

	/**
	 * Gives an id from 600001 to 799999, since nanoTime % 100000 lies in -99999..99999, and it
	 * changes per run, so separate runs rarely reuse the same person.
	 */
	static int code() {
		return 700000 + (int) (System.nanoTime() % 100000);
	}

	@Test
	void oldDatabaseImportWritesTheRowsAndEachImportDialogIsItsOwn() throws Exception {
		JFrame w = window();
		int code = code();
		// A person already holds the first row's code, and the import with overwrite ticked must
		// replace it.
		exec("INSERT INTO personne (id_personne, nom, prenom) VALUES (?, 'Ancien', 'Nom')", code);
		// the second row: no pupil column, empty elements, plus signs that are text
		File f = xml(row(code, "Mme.", "Duval", "H\u042al\u042ene") + "  <row>\n    <CODE>" + (code + 1)
				+ "</CODE>\n    <Civilite/>\n    <Nom>Plus</Nom>\n    <Prenom>Anne</Prenom>\n    <Adresse>Bât. A+B</Adresse>\n"
				+ "    <Complement></Complement>\n    <Notes>2+1 cours</Notes>\n  </row>\n");
		// a script import first, closed: the next dialog must not keep its title, filter, choice
		List<String> sql = choose(null, false);
		onEdt(() -> item(w, "Données", "Importer un script SQL").doClick());
		assertEquals(List.of("Chargement d'un fichier SQL"), sql);
		// Overwrite ticked: the existing person with this code is replaced by the file's row.
		List<String> old = choose(f, true);
		List<JDialog> done = reply("Import réalisé avec succès", press("OK"));
		onEdt(() -> item(w, "Données", "Importer l'ancienne base").doClick());
		assertEquals(List.of("Import de l'ancienne base"), old);
		assertEquals("C'est bon!", message(done.get(0)));
		Object[] r = rows("SELECT p.civilite, p.nom, p.prenom, p.naissance, e.competiteur FROM personne p"
				+ " JOIN eleve e ON e.id_personne = p.id_personne WHERE p.id_personne = ?", code).get(0);
		// The trailing dot of Mme. is dropped, and the birth date and competitor flag come through
		// typed.
		assertArrayEquals(new Object[] { "Mme", "Duval", "Hélène", Date.valueOf("1980-05-12"), true }, r);
		r = rows("SELECT p.civilite, p.nom, p.adresse, p.complement, p.notes FROM personne p"
				+ " JOIN eleve e ON e.id_personne = p.id_personne WHERE p.id_personne = ?", code + 1).get(0);
		// Civilite and Complement, given empty, come back null.
		assertArrayEquals(new Object[] { null, "Plus", "Bât. A+B", null, "2+1 cours" }, r);
		// closing a later dialog imports nothing again
		exec("UPDATE personne SET nom = 'Change' WHERE id_personne = ?", code);
		List<JDialog> again = whenDialog(d -> message(d, "C'est bon!"), press("OK"));
		choose(null, false);
		onEdt(() -> item(w, "Données", "Importer l'ancienne base").doClick());
		// Waits briefly, since a dialog that never comes cannot be awaited.
		Thread.sleep(300);
		assertTrue(again.isEmpty());
		assertEquals("Change", value("SELECT nom FROM personne WHERE id_personne = ?", code));
		// a file that is not there is refused, and closing the dialog then runs no script
		List<JDialog> refused = reply("Impossible de continuer", press("OK"));
		// Approves a missing file, then closes the dialog through its close box, covering the path
		// where closing follows a refused file.
		whenDialog(d -> find(d, JFileChooser.class, x -> true) != null, d -> {
			find(d, JFileChooser.class, x -> true).setSelectedFile(new File(f.getPath() + ".absent.sql"));
			find(d, JFileChooser.class, x -> true).approveSelection();
			d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
		});
		List<JDialog> failed = whenDialog(d -> message(d, "Le script"), press("OK"));
		onEdt(() -> item(w, "Données", "Importer un script SQL").doClick());
		assertEquals(1, refused.size());
		// No script ran, so no dialog starting with Le script appeared.
		assertTrue(failed.isEmpty());
	}

	@Test
	void oldDatabaseImportListsTheErrorsKeepsRowsUnlessOverwrittenAndGivesTheLineOfInvalidXml() throws Exception {
		JFrame w = window();
		int code = code();
		exec("INSERT INTO personne (id_personne, nom, prenom) VALUES (?, 'Garde', 'Moi')", code);
		// The second row lacks Nom and the third carries only Competiteur, so both of their
		// inserts fail and both show up in the warning.
		File f = xml(row(code, "M", "Remplace", "Pas") + row(code + 1, "Mlle", null, "SansNom")
				+ "  <row>\n    <Competiteur>False</Competiteur>\n  </row>\n");
		// No overwrite this time, so the existing person with this code keeps its name.
		choose(f, false);
		List<JDialog> warned = reply("Import réalisé avec succès", press("OK"));
		onEdt(() -> Dialogs.oldDbImportGui(w));
		assertTrue(message(warned.get(0)).startsWith("L'import est terminé, cependant tout ne s'est pas passé comme prévu :"));
		assertTrue(message(warned.get(0)).contains("SansNom"));
		// the row without person columns
		assertTrue(message(warned.get(0)).contains("INSERT INTO personne () VALUES ()"));
		assertEquals("Garde", value("SELECT nom FROM personne WHERE id_personne = ?", code));
		// overwritten by a row whose insert fails: the person is kept
		choose(xml(row(code, "Mlle", null, "Perdu")), true);
		warned = reply("Import réalisé avec succès", press("OK"));
		onEdt(() -> Dialogs.oldDbImportGui(w));
		assertTrue(message(warned.get(0)).contains("Perdu"));
		assertEquals("Garde", value("SELECT nom FROM personne WHERE id_personne = ?", code));

		File bad = xml("  <row>\n    <Nom>x</Nom>\n  </rox>\n");
		choose(bad, true);
		List<JDialog> cancelled = reply("Import annulé", press("OK"));
		onEdt(() -> Dialogs.oldDbImportGui(w));
		assertEquals("XML invalide dans le fichier, ligne 5 !", message(cancelled.get(0)));
	}

	@Test
	void closingAResetWarningCancelsTheReset() throws Exception {
		JFrame w = window();
		String name = "Garde" + System.nanoTime();
		exec("INSERT INTO categorie (nom_categorie) VALUES (?)", name);
		// The warning is closed through its close box rather than a button.
		List<JDialog> warned = reply("Repartir de zéro ?", d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		Boolean[] reset = new Boolean[1];
		// Runs the reset later on the event thread and records its result, which the test then
		// polls.
		SwingUtilities.invokeLater(() -> reset[0] = Dialogs.recreateDatabaseGui(w));
		await("the reset cancelled", () -> Boolean.FALSE.equals(reset[0]));
		assertEquals(1, warned.size());
		// The category written before is still there, so nothing was reset.
		assertEquals(1, rows("SELECT 1 FROM categorie WHERE nom_categorie = ?", name).size());
	}

	static <T> List<T> all(Container root, Class<T> type) {
		List<T> res = new ArrayList<>();
		// ArrayList.add always returns true, so the predicate adds each candidate and rejects it;
		// the list is filled as a side effect of the search.
		find(root, type, x -> !res.add(x));
		return res;
	}

	static UserInputFields newStudentDialog(MainWindowCreator mwc) throws Exception {
		onEdt(() -> InsertEleve.showInsertEleveDialog(mwc));
		// Picks, among all windows, the showing input dialog titled Nouvel élève; fail's generic
		// return type lets it end the method.
		for (Window x : Window.getWindows())
			if (x instanceof UserInputFields && x.isShowing() && "Nouvel élève".equals(((JDialog) x).getTitle()))
				return (UserInputFields) x;
		return fail("no dialog");
	}

	@Test
	void nouvelEleveCreatesTheStudentForTheSeasonAndAnnulerCloses() throws Exception {
		MainWindowCreator mwc = mainWindow();
		String nom = "Nouvel" + System.nanoTime();
		UserInputFields d = newStudentDialog(mwc);
		onEdt(() -> {
			// Relies on the dialog's field order: the first text field takes the name, the second
			// the first name, and the first checkbox is ticked.
			all(d, VJTextField.class).get(0).setText(nom);
			all(d, VJTextField.class).get(1).setText("Paul");
			all(d, VJCheckBox.class).get(0).setSelected(true);
		});
		// Any error message would be caught here, so an empty list means Créer was accepted.
		List<JDialog> refused = whenDialog(x -> message(x, "Error"), press("OK"));
		onEdt(() -> button(d, "Créer").doClick());
		assertEquals(List.of(), refused);
		assertFalse(d.isDisplayable());
		Date etudiant = (Date) value("SELECT e.etudiant FROM personne p JOIN eleve e ON e.id_personne = p.id_personne"
				+ " WHERE p.nom = ?", nom);
		// getMonthValue runs from 1 to 12, so 7 after subtracting one means month 8, August; the
		// date must also lie in the future.
		assertEquals(7, etudiant.toLocalDate().getMonthValue() - 1);
		assertTrue(etudiant.after(new java.util.Date()));
		JTabbedPane tabs = find(mwc.getMainWindow(), JTabbedPane.class, t -> true);
		// The list counts as updated once any table in the tabs shows the new name in some cell.
		await("the new student in the list", () -> find(tabs, JTable.class, t -> {
			for (int i = 0; i < t.getRowCount(); i++)
				for (int j = 0; j < t.getColumnCount(); j++)
					if (nom.equals(t.getValueAt(i, j))) return true;
			return false;
		}) != null);

		UserInputFields d2 = newStudentDialog(mwc);
		// Annuler disposes the second dialog.
		onEdt(() -> button(d2, "Annuler").doClick());
		assertFalse(d2.isDisplayable());
	}
}
