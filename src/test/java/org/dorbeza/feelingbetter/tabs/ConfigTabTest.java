/*
 * Exercises the main window's sixth tab: its table export, the accounting export over a date
 * period, the Stages table's header buttons and the free query panel. The tab helper waits for all
 * six tabs, then selects the last so it builds its content. Rows written on a second connection
 * are committed there and then on the program's connection, so the program's open transaction sees
 * them. export answers the file chooser and the closing OK, clicks, and reads the workbook back as
 * cell text joined by '|'.
 */
package org.dorbeza.feelingbetter.tabs;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.ui.components.CollapsiblePanel;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJComboBox;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJDateChooser;
import org.junit.jupiter.api.Test;

class ConfigTabTest {

	/** The Avancé tab of the main window, selected so that it builds itself. */
	static ConfigTab tab() throws Exception {
		JTabbedPane tabs = find(mainWindow().getMainWindow(), JTabbedPane.class, t -> true);
		// The index 5 is only valid once all six tabs exist.
		await("the tabs", () -> tabs.getTabCount() == 6);
		onEdt(() -> tabs.setSelectedIndex(5));
		return (ConfigTab) tabs.getComponentAt(5);
	}

	/** Rows written on another connection, made visible to the program's open transaction. */
	static void insert(String sql, Object... params) throws Exception {
		exec(sql, params);
		// The commit runs on the EDT, as the program's own calls do.
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
	}

	/**
	 * Clicks, picks a new file in the chooser, and returns the cells of the written workbook.
	 * Desktop is supported under Xvfb but no program opens .xls here, so nothing is launched and
	 * the export ends with its "open it by hand" message, answered with OK.
	 */
	static String export(Runnable click) throws Exception {
		File f = File.createTempFile("export", ".xls");
		// The temp file is deleted so the chooser picks a file that does not exist yet, and a
		// length above 0 shows that the export wrote it.
		f.delete();
		whenDialog(d -> find(d, JFileChooser.class, c -> true) != null, d -> {
			JFileChooser c = find(d, JFileChooser.class, x -> true);
			c.setSelectedFile(f);
			c.approveSelection();
		});
		List<JDialog> done = answer("OK");
		onEdt(click);
		// The export is done only when the file has content and the OK message has been answered.
		await("the export", () -> f.length() > 0 && !done.isEmpty());
		StringBuilder sb = new StringBuilder();
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
			// Every cell of the first sheet is joined with '|', so a test can tell a whole cell
			// such as CatExport32768| apart from a longer name.
			wb.getSheetAt(0).forEach(r -> r.forEach(c -> sb.append(c).append('|')));
		}
		f.delete();
		return sb.toString();
	}

	static CollapsiblePanel panel(ConfigTab t, String title) throws Exception {
		CollapsiblePanel p = find(t, CollapsiblePanel.class,
				x -> find(x, JToggleButton.class, b -> title.equals(b.getText())) != null);
		// A collapsed panel is expanded so that its table and buttons can be used.
		onEdt(() -> { if (!p.isExpanded()) p.toggleSelection(); });
		return p;
	}

	/** Header buttons show only an icon: they are known by their tooltip. */
	static AbstractButton tip(JComponent c, String text) {
		// The tooltip is matched on its start, so "Insérer" also finds a longer tooltip.
		return find(c, AbstractButton.class, b -> b.getToolTipText() != null && b.getToolTipText().startsWith(text));
	}

	@Test
	void exportWritesTheChosenTableAndLeavesTheSallesTableReadable() throws Exception {
		ConfigTab t = tab();
		insert("INSERT INTO salle (nom_salle, tarif_sem_ht, tarif_sem_soir_ht, tarif_wke_ht, tarif_wke_soir_ht)"
				+ " VALUES ('SalleExport', 1, 2, 3, 4)");
		await("the salles", () -> t.salleTbl.getModel().getResultSet() != null);
		@SuppressWarnings("unchecked")
		VJComboBox<TableView> box = find(t, VJComboBox.class, c -> c.getItemAt(0) instanceof TableView);
		onEdt(() -> box.setSelectedItem(TableView.salle));
		assertTrue(export(() -> button(t, "Exporter").doClick()).contains("SalleExport"));
		// The export reran the Salles table's own statement, which once closed its rows.
		assertFalse(t.salleTbl.getModel().getResultSet().isClosed());
		// more rows than a short counts
		insert("INSERT INTO categorie (nom_categorie) SELECT CONCAT('CatExport', seq) FROM seq_1_to_32768");
		try {
			onEdt(() -> box.setSelectedItem(TableView.categorie));
			assertTrue(export(() -> button(t, "Exporter").doClick()).contains("CatExport32768|"));
		} finally {
			// The 32768 rows are deleted even when the export fails, so the other tests are not
			// slowed down.
			insert("DELETE FROM categorie WHERE nom_categorie LIKE 'CatExport%'");
		}
	}

	@Test
	void comptaExportsThePresencesRecordedInThePeriod() throws Exception {
		ConfigTab t = tab();
		int p = exec("INSERT INTO personne (nom, prenom) VALUES ('Compta', 'Eleve')");
		exec("INSERT INTO eleve (id_personne) VALUES (?)", p);
		// A course created long ago: the period is that of the presences, not of the course.
		int c = exec("INSERT INTO cours (nom_cours, debut, fin, debut_heure, fin_heure, montant_paye, ctime)"
				+ " VALUES ('CoursCompta', '2020-01-01', '2030-01-01', '10:00', '11:00', 20, '2020-01-01')");
		exec("INSERT INTO presence (id_eleve, id_cours, instance) VALUES (?, ?, CURDATE())", p, c);
		// This presence has an old ctime as well as an old instance, so it must fall outside the
		// chosen period.
		insert("INSERT INTO presence (id_eleve, id_cours, instance, ctime) VALUES (?, ?, '2019-05-06', '2019-05-06')", p, c);
		@SuppressWarnings("unchecked")
		VJComboBox<Object> queries = find(t, VJComboBox.class, x -> x.getItemAt(0) == Query.paiementsCompta);
		JComponent compta = (JComponent) queries.getParent();
		List<VJDateChooser> dates = new java.util.ArrayList<>();
		// The predicate never matches, so every date chooser in the panel is added: 0 is Début, 1
		// is Fin.
		find(compta, VJDateChooser.class, d -> !dates.add(d));
		long day = 86400000L, now = System.currentTimeMillis();
		// Fin is today as picked, at midnight: today's presence, recorded later, is in the period
		Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
		onEdt(() -> {
			queries.setSelectedItem(Query.presencesCompta);
			// The period runs from 24 hours ago to today at midnight.
			dates.get(0).setDate(new Date(now - day));
			dates.get(1).setDate(today);
		});
		String xls = export(() -> button(compta, "Exporter").doClick());
		assertTrue(xls.contains("CoursCompta"), xls);
		assertFalse(xls.contains("2019-05-06"), xls);
	}

	@Test
	void stagesTableInsertsEditsReloadsExportsAndDeletes() throws Exception {
		ConfigTab t = tab();
		CollapsiblePanel p = panel(t, "Stages");
		QueryTable q = t.stageTbl;
		await("the stages", () -> q.getModel().getResultSet() != null);
		assertEquals("Nom", q.getColumnName(0));
		onEdt(() -> tip(p, "Insérer").doClick());
		// The blank row added by Insérer is the last one; naming it writes the new stage at once,
		// as the following query shows.
		onEdt(() -> q.setValueAt("StageInsere", q.getRowCount() - 1, 0));
		assertEquals(1, rows("SELECT * FROM stage WHERE nom_stage = 'StageInsere'").size());
		ResultSet before = q.getModel().getResultSet();
		onEdt(() -> tip(p, "Recharger").doClick());
		// Recharger replaces the model's ResultSet, which is how the wait knows the reload has
		// happened.
		await("the reload", () -> q.getModel().getResultSet() != before);
		int row = java.util.stream.IntStream.range(0, q.getRowCount())
				.filter(r -> "StageInsere".equals(q.getValueAt(r, 0))).findFirst().getAsInt();
		onEdt(() -> q.setValueAt("StageModifie", row, 0));
		assertEquals(1, rows("SELECT * FROM stage WHERE nom_stage = 'StageModifie'").size());
		assertTrue(export(() -> tip(p, "Exporter").doClick()).contains("StageModifie"));
		int count = q.getRowCount();
		onEdt(() -> q.setRowSelectionInterval(row, row));
		// The watcher answers the delete confirmation with Oui before the click blocks the EDT.
		answer("Oui");
		onEdt(() -> tip(p, "Supprimer").doClick());
		assertTrue(rows("SELECT * FROM stage WHERE nom_stage = 'StageModifie'").isEmpty());
		assertEquals(count - 1, q.getRowCount());
		// Insérer then Recharger: the blank row goes, and every stored stage shows
		insert("INSERT INTO stage (nom_stage) VALUES ('StageGarde')");
		onEdt(() -> tip(p, "Insérer").doClick());
		ResultSet shown = q.getModel().getResultSet();
		onEdt(() -> tip(p, "Recharger").doClick());
		await("the reload", () -> q.getModel().getResultSet() != shown);
		assertEquals(count, q.getRowCount());
		// The stage inserted elsewhere takes the slot of the deleted one, so the count is back to
		// what it was and the last row has a name.
		assertNotNull(q.getValueAt(count - 1, 0));
	}

	@Test
	void specialQueryShowsRowsUpdateCountsAndErrors() throws Exception {
		ConfigTab t = tab();
		CollapsiblePanel p = panel(t, "Requête spéciale");
		JTextField field = find(p, JTextField.class, x -> true);
		QueryTable table = find(p, QueryTable.class, x -> true);
		JLabel result = find(p, JLabel.class, x -> true);
		insert("INSERT INTO discipline (nom_discipline) VALUES ('DiscRequete')");
		// A SELECT reports -1 as its count, the UPDATE reports 1 row, and the misspelt query shows
		// its exception class.
		String[][] cases = { { "SELECT nom_discipline FROM discipline WHERE nom_discipline = 'DiscRequete'", "Succès! -1" },
				{ "UPDATE discipline SET nom_discipline = 'DiscRequete2' WHERE nom_discipline = 'DiscRequete'", "Succès! 1" },
				{ "SELEC 1", "java.lang.RuntimeException: com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException" } };
		for (String[] c : cases) {
			// The label is cleared first so the wait cannot match the previous case's text.
			onEdt(() -> { result.setText(""); field.setText(c[0]); button(p, "Exécuter").doClick(); });
			await(c[0], () -> result.getText().startsWith(c[1]));
			// The table keeps the first SELECT's row through the update and the error.
			assertEquals("DiscRequete", table.getValueAt(0, 0));
		}
		// The free query does not commit: the program's next commit (at the latest on closing) does.
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		assertEquals(1, rows("SELECT * FROM discipline WHERE nom_discipline = 'DiscRequete2'").size());
	}
}
