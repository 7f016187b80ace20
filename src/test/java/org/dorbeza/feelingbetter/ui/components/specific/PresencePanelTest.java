/*
 * Exercises the attendance dialog end to end, through the running main window and a live database.
 * Each test seeds rows with helpers that also commit the program's own connection, then opens the
 * dialog, whose single instance `getSingleton` returns and which is reused on each opening. `open`
 * waits until that instance is showing and its save action is enabled. Students are added by
 * number or by name filter, and their package lookups finish asynchronously. So every check polls
 * with `await` until `presentModel.waiting` is zero and the `id_achat` values are set, then saves
 * and reads the tables back through `q` or `rows`.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.model.CoursHelper;
import org.dorbeza.feelingbetter.model.autogen.Presence;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.junit.jupiter.api.Test;

class PresencePanelTest {

	/**
	 * Full French name of today's weekday (pattern EEEE), passed as the course's days so that each
	 * seeded course is held today.
	 */
	static final String TODAY = new SimpleDateFormat("EEEE", Locale.FRENCH).format(new java.util.Date());
	/**
	 * Parameters in order: category, discipline, teacher, name, start and end as day offsets from
	 * today, and the days; with -14 and 30 the course began two weeks ago and ends in a month.
	 */
	static final String COURS = "INSERT INTO cours (id_categorie, id_discipline, id_professeur, nom_cours, debut, fin, debut_heure, fin_heure, jours, montant_paye)"
			+ " VALUES (?, ?, ?, ?, CURDATE() + INTERVAL ? DAY, CURDATE() + INTERVAL ? DAY, '19:00', '20:00', ?, 20)";

	/** Inserts on the side, then ends the program's read snapshot so that it sees the row. */
	static int seed(String sql, Object... params) throws Exception {
		Integer id = exec(sql, params);
		DatabaseHelper.get().commit();
		// Tables without a generated key give no id, which is returned as 0.
		return id == null ? 0 : id;
	}

	/** rows(), for the conditions of await. */
	static java.util.List<Object[]> q(String sql, Object... params) {
		try {
			return rows(sql, params);
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static int person(String nom) throws Exception {
		return seed("INSERT INTO personne (nom, prenom) VALUES (?, 'P')", nom);
	}

	/** A student, with a purchase of the product when it is not null. */
	static int eleve(String nom, int certif, int balance, Integer produit) throws Exception {
		// The balance goes to db_balance and the certificate flag to certif_medic; the purchase
		// runs from today to today, so it covers only today's date.
		int p = seed("INSERT INTO personne (nom, prenom, db_balance) VALUES (?, 'E', ?)", nom, balance);
		seed("INSERT INTO eleve (id_personne, certif_medic) VALUES (?, ?)", p, certif);
		if (produit != null)
			seed("INSERT INTO achat (id_personne, id_produit, montant, debut, fin) VALUES (?, ?, 90, CURDATE(), CURDATE())", p, produit);
		return p;
	}

	/**
	 * The opener is queued on the EDT, so the test thread does not block. A shown dialog whose
	 * save action is enabled is taken to mean its presences are loaded.
	 */
	static PresencePanel open(Runnable opener) throws Exception {
		SwingUtilities.invokeLater(opener);
		await("dialog", () -> PresencePanel.getSingleton() != null && PresencePanel.getSingleton().getView().isShowing());
		PresencePanel pp = PresencePanel.getSingleton();
		await("presences loaded", () -> pp.saveAction.isEnabled());
		return pp;
	}

	/**
	 * Asks the list's renderer for row i, neither selected nor focused, and returns its text
	 * colour; callers run it on the EDT.
	 */
	static Color colour(PresencePanel pp, int i) {
		Presence n = pp.presentModel.getElementAt(i);
		return pp.presList.getCellRenderer().getListCellRendererComponent(pp.presList, n, i, false, false).getForeground();
	}

	@Test
	void presencesAreRecordedWithPackagesAndReplacement() throws Exception {
		Window main = mainWindow().getMainWindow();
		int cat = seed("INSERT INTO categorie (nom_categorie) VALUES ('Ados P')");
		int dis = seed("INSERT INTO discipline (nom_discipline) VALUES ('Rock P')");
		int prof = person("Profpres"), rempl = person("Remplpres");
		seed("INSERT INTO professeur VALUES (?, 1), (?, 1)", prof, rempl);
		// Held on today's weekday from 14 days ago to 30 days ahead.
		int cours = seed(COURS, cat, dis, prof, "Rock P", -14, 30, TODAY);
		int carte = seed("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('C', 'Carte Rock P', 90, CURDATE() - INTERVAL 1 DAY, CURDATE() + INTERVAL 1 DAY)");
		seed("INSERT INTO package_desc VALUES (?, 'C', 'Ados', 'Rock', 10)", carte);
		// Four cases: a certificate, no debt and a card; no purchase; a balance of -10; no
		// certificate.
		int ok = eleve("Presok", 1, 0, carte), noPack = eleve("Presnopack", 1, 0, null);
		int debit = eleve("Presdebit", 1, -10, carte), noCertif = eleve("Presnocertif", 0, 0, carte);

		PresencePanel built = PresencePanel.getSingleton();
		if (built != null) { // its teachers were loaded before these were written on the side
			await("teachers loaded", () -> !built.profsCombo.isWaitingForResult());
			// The update reloads the teacher list so the two new teachers appear; waiting before
			// it keeps it from overlapping a load already running.
			onEdt(built.profsCombo::update);
			await("teachers loaded again", () -> !built.profsCombo.isWaitingForResult());
		}
		JTabbedPane tabs = find(main, JTabbedPane.class, t -> "Tabs".equals(t.getName()));
		await("tabs", () -> tabs.indexOfTab("Cours") >= 0);
		Component coursTab = tabs.getComponentAt(tabs.indexOfTab("Cours"));
		onEdt(() -> tabs.setSelectedComponent(coursTab));
		await("Cours tab", () -> find((java.awt.Container) coursTab, QueryTable.class, q -> true) != null);
		QueryTable list = find((java.awt.Container) coursTab, QueryTable.class, q -> true);
		// Aujourd'hui is clicked only once the table has its first result set.
		await("first list", () -> list.getModel().getResultSet() != null);
		onEdt(() -> button((java.awt.Container) coursTab, "Aujourd'hui").doClick());
		await("course listed", () -> rowOf(list, "Rock P") >= 0);
		onEdt(() -> list.setRowSelectionInterval(rowOf(list, "Rock P"), rowOf(list, "Rock P")));
		PresencePanel pp = open(() -> button((java.awt.Container) coursTab, "Présences").doClick());
		// The dialog preselects today's date.
		assertEquals(LocalDate.now(), new Date(pp.instancesCombo.getValue().getTime()).toLocalDate());
		// Weekly dates at offsets -14, -7, 0, 7, 14, 21 and 28 give seven.
		assertTrue(pp.instancesCombo.getItemCount() > 6);
		await("its teacher", () -> Integer.valueOf(prof).equals(pp.profsCombo.getValue()));

		onEdt(() -> {
			pp.inputCodeField.setText("" + ok);
			// Firing the field's action adds the student whose number was typed.
			pp.inputCodeField.postActionEvent();
		});
		await("added by number", () -> pp.presentModel.getSize() == 1);
		for (String nom : new String[] { "Presnopack", "Presdebit", "Presnocertif" }) {
			// The loop variable is fresh on each pass, so the lambdas may capture it.
			onEdt(() -> pp.inputNameField.setFilter(nom));
			await(nom, () -> pp.inputNameField.getItemCount() == 1 && pp.inputNameField.getItemAt(0).toString().contains(nom));
			onEdt(() -> {
				// The popup is closed before index 0 is selected; selecting adds that student.
				pp.inputNameField.setPopupVisible(false);
				pp.inputNameField.setSelectedIndex(0);
			});
		}
		// The list keeps the order of adding, so index 1 is the student without a purchase, whose
		// id_achat must stay null.
		await("packages found", () -> pp.presentModel.getSize() == 4 && pp.presentModel.waiting == 0 && pp.presentModel.getElementAt(0).id_achat != null
				&& pp.presentModel.getElementAt(2).id_achat != null && pp.presentModel.getElementAt(3).id_achat != null);
		assertNull(pp.presentModel.getElementAt(1).id_achat);
		assertEquals("Presok E [Carte Rock P]", PresencePanel.displayString(pp.presentModel.getElementAt(0)));
		onEdt(() -> {
			// Expected colours: green for the card holder, orange without a package, red with a
			// debt, magenta without a certificate.
			assertEquals(Color.GREEN, colour(pp, 0));
			assertEquals(Color.ORANGE, colour(pp, 1));
			assertEquals(Color.RED, colour(pp, 2));
			assertEquals(Color.MAGENTA, colour(pp, 3));
			// Saving under another teacher must write a REMPLACEMENT row to cours_modif.
			pp.profsCombo.setValue(rempl);
			button(pp.getView(), "Sauvegarder").doClick();
		});
		// The left join gives the purchase owner, or null where the presence has no purchase.
		String byEleve = "SELECT id_eleve, h.id_personne FROM presence n LEFT JOIN achat h USING (id_achat) WHERE id_cours = ? AND instance = CURDATE() ORDER BY id_eleve";
		await("saved", () -> q(byEleve, cours).size() == 4);
		assertEquals("[[" + ok + ", " + ok + "], [" + noPack + ", null], [" + debit + ", " + debit + "], [" + noCertif + ", " + noCertif + "]]",
				java.util.Arrays.deepToString(rows(byEleve, cours).toArray()));
		await("replacement", () -> q("SELECT * FROM cours_modif WHERE id_cours = ? AND instance = CURDATE() AND action = 'REMPLACEMENT' AND id_remplacant = ?", cours, rempl).size() == 1);
		onEdt(() -> pp.getView().setVisible(false));

		// The same instance reappears, so the waits still poll pp.
		open(() -> button((java.awt.Container) coursTab, "Présences").doClick());
		await("reopened with the replacement", () -> pp.presentModel.getSize() == 4 && Integer.valueOf(rempl).equals(pp.profsCombo.getValue()));
		assertEquals("Élèves sauvegardés : 4", pp.countLabel.getText());
		onEdt(() -> {
			pp.presList.setSelectedIndex(1);
			// Index 1 is the student without a package; its row leaves the database and the list
			// is reloaded.
			button(pp.getView(), "Supprimer sélection").doClick();
		});
		await("deleted and reloaded", () -> q(byEleve, cours).size() == 3 && pp.presentModel.getSize() == 3 && pp.presentModel.waiting == 0);
		assertTrue(rows("SELECT * FROM presence WHERE id_eleve = ?", noPack).isEmpty());
		onEdt(() -> {
			pp.presList.setSelectedIndex(0);
			// Moving to the previous week must also clear the list's selection.
			pp.instancesCombo.setSelectedIndex(pp.instancesCombo.getSelectedIndex() - 1);
		});
		await("the week before, with nobody", () -> pp.presentModel.getSize() == 0 && pp.saveAction.isEnabled());
		assertEquals("Élèves sauvegardés : 0", pp.countLabel.getText());
		assertEquals(-1, pp.presList.getSelectedIndex());
		assertFalse(errorDialog());
		onEdt(() -> pp.getView().setVisible(false));

		// opened by course id on a given date: that date alone, with its replacement
		Date lastWeek = Date.valueOf(LocalDate.now().minusDays(7));
		seed("INSERT INTO cours_modif (id_cours, instance, action, id_remplacant) VALUES (?, ?, 'REMPLACEMENT', ?)", cours, lastWeek, rempl);
		// Opened with a date, the combo holds only that date, and the teacher comes from that
		// date's replacement row.
		open(() -> PresencePanel.get(null, cours, lastWeek).getView().setVisible(true));
		await("the given date", () -> lastWeek.equals(pp.instancesCombo.getValue()) && Integer.valueOf(rempl).equals(pp.profsCombo.getValue()));
		assertEquals(1, pp.instancesCombo.getItemCount());
		assertEquals(0, pp.presentModel.getSize());
		onEdt(() -> pp.getView().setVisible(false));
	}

	/**
	 * Linear scan of the course name column; -1 when no row matches.
	 */
	static int rowOf(QueryTable t, String nom) {
		for (int i = 0; i < t.getRowCount(); i++)
			if (nom.equals(t.getValueAt(i, Col.nom_cours))) return i;
		return -1;
	}

	/** Lists the students the filter finds, then adds them all and runs the action, at once. */
	static void addAll(PresencePanel pp, String filter, int count, Runnable then) throws Exception {
		onEdt(() -> pp.inputNameField.setFilter(filter));
		// Waits for exactly count matches, e.g. Valseduo finds two students.
		await(filter, () -> pp.inputNameField.getItemCount() == count);
		onEdt(() -> {
			pp.inputNameField.setPopupVisible(false);
			for (int i = 0; i < count; i++)
				pp.inputNameField.setSelectedIndex(i);
			then.run();
		});
	}

	/** Whether no lookup is awaited and the student is listed with a package. */
	static boolean packed(PresencePanel pp, int eleve) {
		// indexOf gives -1 for a student not listed, and packed is then false.
		int i = pp.presentModel.indexOf(eleve);
		return pp.presentModel.waiting == 0 && i >= 0 && pp.presentModel.getElementAt(i).id_achat != null;
	}

	@Test
	void addedPresencesWaitForTheirPackagesAndOutliveDeletes() throws Exception {
		mainWindow();
		int cat = seed("INSERT INTO categorie (nom_categorie) VALUES ('Ados W')");
		int dis = seed("INSERT INTO discipline (nom_discipline) VALUES ('Valse W')");
		// A course with no teacher.
		int cours = seed(COURS, cat, dis, null, "Valse W", -14, 30, TODAY);
		int carte = seed("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('C', 'Carte Valse W', 90, CURDATE() - INTERVAL 1 DAY, CURDATE() + INTERVAL 1 DAY)");
		seed("INSERT INTO package_desc VALUES (?, 'C', 'Ados W', 'Valse W', 10)", carte);
		int kept = eleve("Valsestock", 1, 0, null), a = eleve("Valseduoa", 1, 0, carte), b = eleve("Valseduob", 1, 0, carte);
		int c = eleve("Valsetard", 1, 0, carte), d = eleve("Valsefina", 1, 0, carte), e = eleve("Valsefinb", 1, 0, carte);
		// Stored without a purchase, so the stored query never lists it.
		seed("INSERT INTO presence (id_eleve, id_cours, instance) VALUES (?, ?, CURDATE())", kept, cours);
		String stored = "SELECT id_eleve FROM presence WHERE id_cours = ? AND id_achat IS NOT NULL ORDER BY id_eleve";
		PresencePanel pp = open(() -> PresencePanel.get(null, cours).getView().setVisible(true));
		await("the stored presence", () -> pp.presentModel.getSize() == 1);

		// Sauvegarder as soon as the first of two packages arrives: it asks to retry
		List<JDialog> retry = answer("OK");
		ListDataListener saveOnce = new ListDataListener() {
			public void contentsChanged(ListDataEvent ev) {
				// The listener removes itself first, so only the first change, one package of two,
				// triggers a save.
				pp.presentModel.removeListDataListener(this);
				button(pp.getView(), "Sauvegarder").doClick();
			}
			public void intervalAdded(ListDataEvent ev) {}
			public void intervalRemoved(ListDataEvent ev) {}
		};
		// The listener is added in the same EDT task as the selections, before either lookup can
		// change the model.
		addAll(pp, "Valseduo", 2, () -> pp.presentModel.addListDataListener(saveOnce));
		await("asked to retry", () -> !retry.isEmpty());
		await("both packages", () -> packed(pp, a) && packed(pp, b));
		onEdt(() -> button(pp.getView(), "Sauvegarder").doClick());
		// Three listed: the stored student and both new ones.
		await("both saved with their packages", () -> ("[[" + a + "], [" + b + "]]").equals(java.util.Arrays.deepToString(q(stored, cours).toArray())) && pp.presentModel.getSize() == 3);

		// the stored one deleted while the package of the one added is awaited
		List<JDialog> again = answer("OK");
		addAll(pp, "Valsetard", 1, () -> {
			pp.presList.setSelectedIndex(pp.presentModel.indexOf(kept));
			button(pp.getView(), "Supprimer sélection").doClick();
		});
		// After the stored student is deleted, the new one and the two saved before remain: three.
		await("its package", () -> !again.isEmpty() && packed(pp, c) && pp.presentModel.getSize() == 3);
		assertEquals(0L, value("SELECT COUNT(*) FROM presence WHERE id_eleve = ?", kept));

		// one of two added removed before its package arrives; the other is still to save
		addAll(pp, "Valsefin", 2, () -> {
			pp.presList.setSelectedIndex(pp.presentModel.indexOf(d));
			button(pp.getView(), "Supprimer sélection").doClick();
		});
		// Four listed: the three saved and the one still to save.
		await("the other's package", () -> packed(pp, e) && pp.presentModel.getSize() == 4);
		assertFalse(errorDialog());
		onEdt(() -> button(pp.getView(), "Sauvegarder").doClick());
		await("all saved", () -> ("[[" + a + "], [" + b + "], [" + c + "], [" + e + "]]").equals(java.util.Arrays.deepToString(q(stored, cours).toArray())));
		onEdt(() -> pp.getView().setVisible(false));
	}

	@Test
	void withoutADateARunningCourseOpensOnTodayAndAFinishedOneOnNone() throws Exception {
		mainWindow();
		// Held every day from 60 days ago to 30 ahead: 60 + 30 + 1 = 91 dates.
		int chaqueJour = seed(COURS, null, null, null, "Chaque jour", -60, 30, String.join(",", CoursHelper.ALL_FRENCH_DAYS));
		SwingUtilities.invokeLater(() -> PresencePanel.get(null, chaqueJour).getView().setVisible(true));
		await("dates of the course of every day", () -> PresencePanel.getSingleton() != null && PresencePanel.getSingleton().getView().isShowing()
				&& PresencePanel.getSingleton().instancesCombo.getItemCount() == 91 && PresencePanel.getSingleton().instancesCombo.getValue() != null);
		assertEquals(LocalDate.now(), new Date(PresencePanel.getSingleton().instancesCombo.getValue().getTime()).toLocalDate());
		onEdt(() -> PresencePanel.getSingleton().getView().setVisible(false));

		// Ended ten days ago: its Mondays and Thursdays over 51 days give more than ten dates, and
		// none is preselected.
		int fini = seed(COURS, null, null, null, "Fini", -60, -10, "lundi,jeudi");
		SwingUtilities.invokeLater(() -> PresencePanel.get(null, fini).getView().setVisible(true));
		await("dates of the finished course", () -> PresencePanel.getSingleton() != null && PresencePanel.getSingleton().getView().isShowing()
				&& PresencePanel.getSingleton().instancesCombo.getItemCount() > 10 && PresencePanel.getSingleton().instancesCombo.getValue() == null);
		PresencePanel p = PresencePanel.getSingleton();
		// The pause leaves time for any late enabling before the dialog is checked as disabled.
		Thread.sleep(500);
		assertFalse(p.saveAction.isEnabled());
		assertFalse(p.presList.isEnabled());
		onEdt(() -> p.getView().setVisible(false));
	}
}
