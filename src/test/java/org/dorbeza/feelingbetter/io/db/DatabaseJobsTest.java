/*
 * Drives the database layer end to end against a live server, through the main window, the
 * program's own dialogs and child JVMs. Each test writes rows with names made unique by
 * System.nanoTime(), so runs can share one catalog. Rows written through exec use another
 * connection and only show to the program's connection after it commits. Dialogs are answered by
 * watchers registered before the click that opens them, because the click runs on the EDT and
 * blocks until the dialog closes. The helpers at the end find menu items, table cells and rows,
 * and compare model class shapes.
 */
package org.dorbeza.feelingbetter.io.db;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.JULLogger;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper.AlreadyProcessedException;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper.StatementType;
import org.dorbeza.feelingbetter.model.PaiementHelper;
import org.dorbeza.feelingbetter.model.autogen.Categorie;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.dorbeza.feelingbetter.ui.generic.GenericLogger;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseJobsTest {

	@Test
	void firstConnectionCreatesTheCatalogAtVersion12AndASecondFindsIt() throws Exception {
		// The first connect builds the catalog; the assertions below show 21 tables and schema
		// version 12.
		connect();
		assertEquals(21L, value("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ?", CATALOG));
		assertEquals(12, value("SELECT version FROM feelingversion"));
		// the first connection's version read is over once the query threads sleep
		await("idle query threads", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("QThread-") && t.getState() != Thread.State.TIMED_WAITING));
		flushEdt();
		Log log = new Log();
		Logger.getLogger("").addHandler(log);
		// A second connection to the same server must find the existing catalog and leave it as it
		// is.
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
			new DatabaseHelper(c).setup(false);
			assertEquals(CATALOG, c.getCatalog());
			// The version read runs on a query thread, so the test waits for its hand-over to the
			// UI before checking the log.
			await("the version read", () -> log.has("{getVersionForUpdate} passed hand to UI"));
			flushEdt();
		} finally {
			Logger.getLogger("").removeHandler(log);
		}
		assertTrue(log.has("Found catalog " + CATALOG));
		// Either text would show that the second setup tried to update or failed to read the
		// version; the message lists everything logged.
		assertFalse(log.has("dbupdate") || log.has("Could not get version"), log.messages.toString());
	}

	@Test
	void importerUnScriptSqlRunsTheFileReloadsTheTablesAndSaysSo(@TempDir Path dir) throws Exception {
		MainWindowCreator mwc = mainWindow();
		String nom = "Import" + System.nanoTime();
		Path sql = dir.resolve("essai.sql");
		// The script has a comment line and a statement spread over two lines, so the runner must
		// split statements on semicolons, not on line ends.
		Files.writeString(sql, "-- script d'essai\nINSERT INTO personne (nom, prenom) VALUES ('" + nom + "', 'Élise');\n"
				+ "INSERT INTO eleve (id_personne)\n  VALUES (LAST_INSERT_ID());\n");
		// The file chooser is answered first, then the success message; both watchers are in place
		// before the click blocks the EDT.
		whenDialog(d -> find(d, JFileChooser.class, x -> true) != null, d -> {
			JFileChooser fc = find(d, JFileChooser.class, x -> true);
			fc.setSelectedFile(sql.toFile());
			fc.approveSelection();
		});
		List<String> said = reply(new CopyOnWriteArrayList<>(), "Succès", "OK");
		onEdt(() -> menu(mwc, "Importer un script SQL").doClick());
		assertEquals(List.of("Script importé !"), said);
		assertEquals("Élise", value("SELECT prenom FROM personne WHERE nom = ?", nom));
		await("the Élèves table reloaded", () -> shows(mwc.getMainWindow(), nom));
		// the script ran in auto-commit; the program's connection keeps its own mode
		assertFalse(DatabaseHelper.get().createStatement().getConnection().getAutoCommit());
	}

	@Test
	void reinitialiserLaBaseFromTheDebugRecoveryDialogRecreatesTheTables() throws Exception {
		mainWindow();
		String nom = "Perdu" + System.nanoTime();
		exec("INSERT INTO personne (nom, prenom) VALUES (?, 'x')", nom);
		// Dialogs reads DEBUG once, when it is loaded: it is loaded anew here as a start with DEBUG does
		FeelingBetter.DEBUG = true;
		// The loader defines Dialogs and every class whose name starts with it, such as Dialogs$1,
		// a second time, so its static initialiser reads DEBUG while it is true.
		Class<?> dialogs = Class.forName(Dialogs.class.getName(), true,
				anew(Dialogs.class.getName(), Dialogs.class.getProtectionDomain().getCodeSource().getLocation()));
		FeelingBetter.DEBUG = false;
		List<String> said = new CopyOnWriteArrayList<>();
		reply(said, "Récupération d'erreur", "Réinitialiser la base");
		// The reset asks three times; each reply handles one confirmation dialog, so said ends
		// with 1 + 3 + 1 = 5 messages.
		for (int i = 0; i < 3; i++) reply(said, "Repartir de zéro ?", "Oui");
		reply(said, "Base réinitialisée !", "Continuer");
		Method recovery = dialogs.getMethod("errorRecoveryGui", Container.class, String.class, Throwable.class);
		Object[] retry = new Object[1];
		onEdt(() -> {
			try {
				// errorRecoveryGui is static, so the target is null; the parent Container is null
				// as well.
				retry[0] = recovery.invoke(null, null, "Erreur d'essai.", new SQLException("essai"));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		// True means the caller may retry after the reset.
		assertEquals(true, retry[0]);
		assertEquals(5, said.size(), said.toString());
		assertEquals(0L, value("SELECT COUNT(*) FROM personne WHERE nom = ?", nom));
		assertEquals(21L, value("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ?", CATALOG));
		assertEquals(12, value("SELECT version FROM feelingversion"));
	}

	@Test
	void donneesMenuCommitsReloadsListsAndUpdatesTheBalances() throws Exception {
		MainWindowCreator mwc = mainWindow();
		String nom = "Menu" + System.nanoTime();
		// Both inserts go through the program's connection and stay uncommitted, so the count on
		// the other connection is still 0.
		onEdt(() -> {
			try {
				DatabaseHelper.get().executePrepared(StatementType.INSERT, "essai",
						"INSERT INTO personne (nom, prenom) VALUES (?, ?)", nom, "y");
				DatabaseHelper.get().executePrepared(StatementType.INSERT, "essai",
						"INSERT INTO eleve (id_personne) VALUES (LAST_INSERT_ID())");
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(0L, value("SELECT COUNT(*) FROM eleve JOIN personne USING (id_personne) WHERE nom = ?", nom));
		onEdt(() -> menu(mwc, "Forcer l'enregistrement dans la base").doClick());
		// After the forced commit the row is visible elsewhere, but the Élèves table still shows
		// its old rows until the reload below.
		Integer id = (Integer) value("SELECT id_personne FROM eleve JOIN personne USING (id_personne) WHERE nom = ?", nom);
		assertNotNull(id);
		assertFalse(shows(mwc.getMainWindow(), nom));
		onEdt(() -> menu(mwc, "Recharger toutes les tables").doClick());
		await("the reloaded Élèves table", () -> shows(mwc.getMainWindow(), nom));

		List<String> listed = new CopyOnWriteArrayList<>();
		whenDialog(d -> find(d, JTextPane.class, x -> true) != null, d -> {
			listed.add(find(d, JTextPane.class, x -> true).getText());
			button(d, "OK").doClick();
		});
		onEdt(() -> menu(mwc, "Lister les composants actives").doClick());
		assertTrue(listed.get(0).contains("Table eleve ; "), listed.get(0));
		TableView.QueryTableListener[] listeners = TableView.eleve.getQueryTableListeners();
		// Every listener must be a distinct object; if the reload had registered a listener twice,
		// the distinct count would be smaller than the length.
		assertEquals(listeners.length, Arrays.stream(listeners).map(System::identityHashCode).distinct().count());

		exec("INSERT INTO paiement (id_personne, montant) VALUES (?, 100)", id);
		Integer produit = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('C', ?, 30, '2024-09-01', '2025-06-30')", nom);
		exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 30, '2024-09-01', '2025-06-30')", id, produit);
		exec("INSERT INTO locataire (id_personne) VALUES (?)", id);
		Integer salle = exec("INSERT INTO salle (nom_salle, tarif_sem_ht, tarif_sem_soir_ht, tarif_wke_ht, tarif_wke_soir_ht) VALUES (?, 1, 1, 1, 1)", nom);
		exec("INSERT INTO location (id_personne, id_salle, debut, fin, debut_heure, fin_heure, montant) VALUES (?, ?, '2024-10-01', '2024-10-01', '10:00', '12:00', 20.5)", id, salle);
		onEdt(() -> menu(mwc, "Mettre à jour les balances").doClick());
		// 49.50 matches the 100 payment less the 30 purchase and the 20.5 rental. A failing read
		// counts as not yet, so await keeps polling.
		await("the balance", () -> new BigDecimal("49.50").equals(valueOrNull("SELECT db_balance FROM personne WHERE id_personne = ?", id)));
	}

	@Test
	void aResultStaysReadableWhenItsCachedStatementRunsAgain() throws Exception {
		connect();
		String sql = "SELECT nom FROM personne WHERE id_personne > ?";
		// Both calls pass the same name and text. The first ResultSet must still move afterwards;
		// if running the statement again had closed it, beforeFirst would throw.
		ResultSet first = DatabaseHelper.get().executePrepared(StatementType.SELECT, "essai", sql, 0).getResultSet();
		DatabaseHelper.get().executePrepared(StatementType.SELECT, "essai", sql, 1);
		first.beforeFirst();
		first.next();
	}

	@Test
	void theQueriesAndTableSelectsRunOnTheSchemaAndReadTheirRows() throws Exception {
		connect();
		Integer id = exec("INSERT INTO personne (nom, prenom) VALUES (?, 'q')", "Requêtes" + System.nanoTime());
		LocalDate today = LocalDate.now();
		exec("INSERT INTO eleve (id_personne, etudiant) VALUES (?, ?)", id,
				java.sql.Date.valueOf(LocalDate.of(today.getYear() + (today.getMonthValue() >= 9 ? 1 : 0), 8, 1)));
		exec("INSERT INTO paiement (id_personne, montant) VALUES (?, 50)", id);
		exec("INSERT INTO paiement (id_personne, montant) VALUES (?, 50)", id);
		Integer decompte = exec("INSERT INTO paiement (id_personne, montant, type, commentaire) VALUES (?, -25, 'DECOMPTE', ?)", id, String.format(PaiementHelper.DECOMPTE_COMMENT_FORMAT, "q", id));
		Integer produit = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait', 100, '2024-09-01', '2025-06-30')");
		Integer achat = exec("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 80, '2024-09-01', '2025-06-30')", id, produit);
		Integer cours = exec("INSERT INTO cours (nom_cours, debut, fin, debut_heure, fin_heure, montant_paye) VALUES ('Salsa', '2024-09-01', '2025-06-30', '19:00', '20:00', 30)");
		Integer presence = exec("INSERT INTO presence (id_eleve, id_cours, instance) VALUES (?, ?, '2024-10-01')", id, cours);

		// the texts run as the program runs them; a wrong one throws here
		assertEquals(new BigDecimal("-5.00"), row(rows(Query.elevesBal.getQuery()), id, 19 + 10));
		assertEquals(new BigDecimal("-5.00"), row(rows(Query.balanceAll.getQuery()), id, 1));
		assertEquals(new BigDecimal("80.00"), row(rows(Query.persTotAchat.getQuery()), id, 4));
		assertEquals(1, ((Number) value(Query.isStudent.getQuery(), id)).intValue());
		assertEquals(1, rows(Query.forfaitsPers.getQuery(), id).size());
		assertEquals(1, ((Number) row(rows(Query.carteForPresenceSLenient.getQuery(), presence), null, 1 + 5 + 10)).intValue());
		assertEquals(1, rows(Query.paiementDecompt.getQuery(), -25, value("SELECT ctime FROM paiement WHERE id_paiement = ?", decompte), id).size());
		assertEquals(-25, ((BigDecimal) row(rows(TableView.paiement.getSelectQ()), decompte, 1)).intValue());
		assertEquals("Forfait", row(rows(TableView.achat.getSelectQ()), achat, 1));
		// a row read column by column keeps each column's type
		DatabaseHelper.get().commit();
		ResultSet rs = Query.produitDetail.select(produit);
		rs.next();
		// Col.get reports the Java type of each column, and the value keeps that type: the type
		// column comes back as the Byte for 'F' and the price as the Double 100.0.
		assertEquals(List.of(Integer.class, Byte.class, String.class, Double.class, (byte) 'F', 100.0),
				List.of(Col.get(rs, 0).t, Col.get(rs, 1).t, Col.get(rs, 2).t, Col.get(rs, 3).t, Col.get(rs, 1).o, Col.get(rs, 3).o));
	}

	@Test
	void smartInsertsBindOneValuePerColumnAndUpdateOnADuplicateKey() throws Exception {
		mainWindow();
		// Any recovery dialog during the inserts is closed with Continuer and kept in failed,
		// which must stay empty.
		List<JDialog> failed = whenDialog(d -> "Récupération d'erreur".equals(d.getTitle()), d -> button(d, "Continuer").doClick());
		String nom = "Insert" + System.nanoTime();
		List<Object> done = new CopyOnWriteArrayList<>();
		// The callback gets an error e or a result r; either one ends the wait below.
		TableView.categorie.insertSmart((q, r, e) -> done.add(e == null ? r : e), new Categorie(null, nom));
		await("the insert", () -> !done.isEmpty());
		Integer id = exec("INSERT INTO personne (nom, prenom) VALUES (?, 'f')", nom);
		TableView.professeur.insertSmart(true, id, true).result();
		// Same id twice: the second call must update the existing row rather than fail on the
		// duplicate key, leaving actif false.
		TableView.professeur.insertSmart(true, id, false).result();
		DatabaseHelper.get().commit();
		assertEquals(1L, value("SELECT COUNT(*) FROM categorie WHERE nom_categorie = ?", nom));
		assertEquals(false, value("SELECT actif FROM professeur WHERE id_personne = ?", id));
		assertEquals(List.of(), failed);
		failed.add(null); // ends the watch, which would take another test's dialog
	}

	@Test
	void failedQueriesShowTheRecoveryDialogOrTheMessageOfTheirConstraint() throws Exception {
		mainWindow();
		Integer id = exec("INSERT INTO personne (nom, prenom) VALUES (?, 'z')", "Lié" + System.nanoTime());
		exec("INSERT INTO paiement (id_personne, montant) VALUES (?, 5)", id);
		List<String> said = reply(new CopyOnWriteArrayList<>(), "Récupération d'erreur", "Continuer");
		// The SELECT is cut short, so it is a syntax error, which has no constraint message and
		// gets the generic recovery dialog.
		failing(StatementType.SELECT, "SELECT nom FROM personne WHERE", new Object[0]);
		reply(said, "Insertion impossible", "OK");
		// A null nom breaks a mandatory column, a -1 id breaks the payment's foreign key, and the
		// person's payment blocks the DELETE; each gives its own message.
		failing(StatementType.INSERT, "INSERT INTO personne (nom, prenom) VALUES (?, ?)", null, "z");
		reply(said, "Insertion impossible", "OK");
		failing(StatementType.INSERT, "INSERT INTO paiement (id_personne, montant) VALUES (?, 1)", -1);
		reply(said, "Suppression impossible", "OK");
		failing(StatementType.DELETE, "DELETE FROM personne WHERE id_personne = ?", id);
		DatabaseHelper.get().commit();
		assertEquals(4, said.size(), said.toString());
		assertTrue(said.get(0).startsWith("Erreur de base de données") && said.get(0).contains("requête essai."), said.get(0));
		assertTrue(said.get(1).startsWith("Le champ 'Nom' est mal rempli."), said.get(1));
		assertTrue(said.get(2).startsWith("Le champ 'N°Adh' est mal rempli."), said.get(2));
		assertTrue(said.get(3).startsWith("L'élément sélectionné ne peut être supprimé"), said.get(3));
	}

	@Test
	void patchRunnerPatchesTheDatabaseOnLocalhost3306() throws Exception {
		connect();
		String url = "jdbc:mysql://localhost:3306";
		try (Connection c = DriverManager.getConnection(url, "root", "mysql")) {
			// The catalog is created from the bundled db-create.sql only when the server on port
			// 3306 does not already have it.
			if (!c.createStatement().executeQuery("SHOW DATABASES LIKE '" + CATALOG + "'").next())
				new ScriptRunner(c, true, true).runScript(new InputStreamReader(
						ScriptRunner.class.getResourceAsStream("/db-create.sql"), StandardCharsets.UTF_8));
		}
		// The logger is restored afterwards so that whatever PatchRunner installs does not carry
		// over into other tests.
		GenericLogger logger = UIHelper.logger;
		try {
			onEdt(() -> PatchRunner.main(new String[0]));
			JFrame f = (JFrame) Arrays.stream(Frame.getFrames())
					.filter(x -> x.isShowing() && "Feeling Better Patch".equals(x.getTitle())).findFirst().get();
			JTextPane pane = find(f, JTextPane.class, x -> true);
			onEdt(() -> button(f, "Patcher !").doClick());
			await("the patch", () -> pane.getText().contains("Success !!"));
			// The log pane must show the statement that raised the version to 12, and the query
			// afterwards must find it stored.
			assertTrue(pane.getText().contains("UPDATE feelingversion SET version = 12"), pane.getText());
			onEdt(f::dispose);
		} finally {
			UIHelper.setLogger(logger);
		}
		try (Connection c = DriverManager.getConnection(url + "/" + CATALOG, "root", "mysql")) {
			var rs = c.createStatement().executeQuery("SELECT version FROM feelingversion");
			assertTrue(rs.next());
			assertEquals(12, rs.getInt(1));
		}
	}

	/** In a JVM of its own: PatchRunner, whose "Patcher !" is clicked and whose question is answered Oui. */
	static class PatchAnsweredOui {
		public static void main(String[] args) throws Exception {
			PatchRunner.main(args);
			// The watcher for Oui is set before the click, which is queued on the EDT and runs
			// after it.
			answer("Oui");
			Frame f = Arrays.stream(Frame.getFrames()).filter(x -> "Feeling Better Patch".equals(x.getTitle())).findFirst().get();
			SwingUtilities.invokeLater(() -> button(f, "Patcher !").doClick());
			// PatchRunner is expected to end the JVM on its own with status 0; exit code 2 after
			// 20 s tells the parent test that it did not.
			Thread.sleep(20000);
			System.exit(2); // PatchRunner did not end
		}
	}

	@Test
	void patchRunnerWithAFailingPatchAndNoSenderLogsTheUnsentReportAndExits(@TempDir Path dir) throws Exception {
		connect();
		// patch.sql names a table that does not exist, so the patch fails. The properties point
		// userConfig at a missing path and logFile at a file the test reads afterwards.
		Files.createDirectories(dir.resolve("database"));
		Files.writeString(dir.resolve("database/patch.sql"), "UPDATE no_such_table SET x = 1;\n");
		Files.writeString(dir.resolve("feeling.properties"), "userConfig=" + dir.resolve("none") + "\nlogFile=" + dir.resolve("patch.log") + "\n");
		// dir comes first on the class path, so any class path lookup finds the files written
		// there before those of the build.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.language=fr",
				"-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), PatchAnsweredOui.class.getName())
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("out.txt")));
		assertTrue(Files.readString(dir.resolve("patch.log")).contains("Sending mail"));
	}

	/** In a JVM of its own, which checks its connection on every call: a commit whose connection is gone. */
	static class CommitOnALostConnection {
		public static void main(String[] args) throws Exception {
			UIHelper.setLogger(new JULLogger("test"));
			new UIHelper() {
				@Override
				public java.awt.Window getMainWindow() {
					return null;
				}
			};
			// DatabaseHelper.connect runs here with no window, because getMainWindow returns null.
			DatabaseHelper.connect(URL, USER, PASSWORD, false);
			DatabaseHelper.get().executePrepared(StatementType.INSERT, "essai", "INSERT INTO personne (nom, prenom) VALUES (?, 'x')", args[0]);
			ResultSet rs = DatabaseHelper.get().createStatement().executeQuery("SELECT CONNECTION_ID()");
			rs.next();
			// exec uses a separate connection to kill the program's own connection while its
			// insert is still uncommitted.
			exec("KILL " + rs.getLong(1));
			List<JDialog> told = answer("Continuer");
			DatabaseHelper.get().commitUnchecked();
			// Exit code 3 means no Continuer dialog told the user about the lost commit.
			System.exit(told.isEmpty() ? 3 : 0);
		}
	}

	@Test
	void aCommitLostWithItsConnectionIsToldAndNotDoneAgainOnTheNewOne(@TempDir Path dir) throws Exception {
		connect();
		String nom = "Perdu" + System.nanoTime();
		// dbHoursBeforeReconnect=0 makes the child check its connection on every call, as the
		// nested class's comment says.
		Files.writeString(dir.resolve("feeling.properties"), "userConfig=" + dir.resolve("none") + "\nlogFile=" + dir.resolve("commit.log")
				+ "\ndbHoursBeforeReconnect=0\n");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dtest.db.url=" + URL,
				"-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), CommitOnALostConnection.class.getName(), nom)
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("out.txt")));
		// The insert went down with the killed connection; a commit done again on a new connection
		// would have stored the row.
		assertEquals(0L, value("SELECT COUNT(*) FROM personne WHERE nom = ?", nom));
	}

	@Test
	void ormCreatorWritesTheModelClassesOfTheSchema(@TempDir Path dir) throws Exception {
		String cp = System.getProperty("java.class.path");
		// a statement may end with a comment after its semicolon
		Path schema = Files.createDirectories(dir.resolve("schema"));
		// The regex adds " -- table" after each CREATE TABLE line that ends with a semicolon, so
		// the parser must accept a trailing comment.
		Files.writeString(schema.resolve("db-create.sql"), new String(ScriptRunner.class.getResourceAsStream("/db-create.sql").readAllBytes(),
				StandardCharsets.UTF_8).replaceAll("(?m)^(CREATE TABLE .*;)$", "$1 -- table"), StandardCharsets.UTF_8);
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", schema + File.pathSeparator + cp, ORMCreator.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		pb.environment().put("LC_ALL", "C"); // a plain locale: the schema's accents must come through all the same
		assertEquals(0, pb.start().waitFor());
		String pkg = "org.dorbeza.feelingbetter.model.autogen";
		File[] sources = dir.resolve("src/main/java/" + pkg.replace('.', '/')).toFile().listFiles();
		Set<String> names = new TreeSet<>();
		for (File f : sources) names.add(f.getName());
		// The generated file names must match those checked into the source tree, which is looked
		// up relative to the working directory.
		assertEquals(new TreeSet<>(Arrays.asList(new File("src/main/java/" + pkg.replace('.', '/')).list())), names);

		Path classes = Files.createDirectories(dir.resolve("classes"));
		var javac = ToolProvider.getSystemJavaCompiler();
		var fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8);
		// -proc:none turns off annotation processing, so only the generated sources are compiled.
		assertTrue(javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-cp", cp, "-proc:none"), null,
				fm.getJavaFileObjects(sources)).call());
		// The generated classes are loaded again by a separate loader, so they can be compared
		// with the checked-in classes of the same names.
		ClassLoader generated = anew(pkg, classes.toUri().toURL());
		for (String name : names) {
			String cls = pkg + "." + name.replace(".java", "");
			assertEquals(shape(Class.forName(cls)), shape(generated.loadClass(cls)), cls);
		}
	}

	// -- helpers

	/** Table, columns, field lists, fields, constructors and methods of a model class. */
	private static Set<String> shape(Class<?> c) throws Exception {
		// A TreeSet makes the comparison ignore declaration and reflection order; only the "order"
		// entry keeps the column order.
		Set<String> res = new TreeSet<>();
		res.add("table " + c.getField("table").get(null));
		for (Object o : (List<?>) c.getField("columns").get(null)) {
			Column k = (Column) o;
			res.add("column " + Arrays.asList(k.getParent(), k.getCol(), k.getType(), k.getLength(), k.getValues(),
					k.getForeignKey(), k.isPrimary(), k.isAutoIncrement(), k.isMandatory(), k.isUserInput()));
		}
		res.add("order " + c.getField("columns").get(null));
		for (String l : List.of("primaryFields", "mandatoryFields", "userFields")) res.add(l + c.getField(l).get(null));
		for (Field f : c.getFields()) res.add("field " + f.getName() + " " + f.getGenericType().getTypeName());
		for (var k : c.getConstructors()) res.add("new " + Arrays.toString(k.getGenericParameterTypes()));
		for (Method m : c.getDeclaredMethods())
			if (Modifier.isPublic(m.getModifiers()))
				res.add(m.getName() + Arrays.toString(m.getGenericParameterTypes()) + m.getGenericReturnType());
		return res;
	}

	/** A loader defining anew, from urls, the classes whose names start with prefix. */
	private static ClassLoader anew(String prefix, URL... urls) {
		// Names outside the prefix are handed to the parent as usual; those inside it are defined
		// from the urls even when the parent already has them.
		return new URLClassLoader(urls, DatabaseJobsTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
				// The lock and findLoadedClass stop the same name from being defined twice, which
				// would throw LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
	}

	/** Runs the query through the program, which must show a dialog and throw AlreadyProcessedException. */
	private static void failing(StatementType type, String sql, Object... params) throws Exception {
		// The call runs on the EDT so the error dialog it opens can be answered by a watcher
		// registered beforehand.
		onEdt(() -> assertThrows(AlreadyProcessedException.class,
				() -> DatabaseHelper.get().executePrepared(type, "essai", sql, params)));
	}

	/** Column col of the row whose first column holds key (of the first row for a null key). */
	private static Object row(List<Object[]> rows, Object key, int col) {
		for (Object[] r : rows)
			if (key == null || key.equals(r[0])) return r[col];
		throw new AssertionError("No row " + key);
	}

	/** Clicks the button of the next dialog with that title; the list receives the dialog's message. */
	private static List<String> reply(List<String> said, String title, String buttonText) {
		whenDialog(d -> title.equals(d.getTitle()), d -> {
			// The message is read before the click, while the option pane is still in the dialog.
			said.add(String.valueOf(find(d, JOptionPane.class, x -> true).getMessage()));
			button(d, buttonText).doClick();
		});
		return said;
	}

	private static JMenuItem menu(MainWindowCreator mwc, String text) {
		var bar = ((JFrame) mwc.getMainWindow()).getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
				if (bar.getMenu(i).getItem(j) != null && text.equals(bar.getMenu(i).getItem(j).getText()))
					return bar.getMenu(i).getItem(j);
		throw new AssertionError("No menu item " + text);
	}

	/** Whether a table under the window shows the text in a cell. */
	private static boolean shows(Container root, String text) {
		// The predicate is true for a table whose cells include text, compared with equals, so
		// only whole cells match.
		return find(root, JTable.class, t -> {
			for (int r = 0; r < t.getRowCount(); r++)
				for (int c = 0; c < t.getColumnCount(); c++)
					if (text.equals(t.getValueAt(r, c))) return true;
			return false;
		}) != null;
	}

	private static Object valueOrNull(String sql, Object... params) {
		try {
			// An SQLException reads as null, so a poll made inside await keeps polling instead of
			// failing.
			return value(sql, params);
		} catch (SQLException e) {
			return null;
		}
	}

	/** Messages logged through java.util.logging while it is a handler of the root logger. */
	private static class Log extends Handler {
		/**
		 * publish can run on other threads while the test reads the list, hence the copy-on-write
		 * list.
		 */
		final List<String> messages = new CopyOnWriteArrayList<>();
		boolean has(String part) {
			return messages.stream().anyMatch(m -> m != null && m.contains(part));
		}
		@Override
		public void publish(LogRecord r) {
			messages.add(r.getMessage());
		}
		@Override
		public void flush() {}
		@Override
		public void close() {}
	}
}
