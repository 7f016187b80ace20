/*
 * Exercises the teachers and courses tabs. A teacher is created from an existing person, found,
 * changed and removed. Filters and name search must list the right courses. A course is created
 * with its compatible packages checked, then loaded, renamed and deleted, and Ctrl+G must switch
 * to the courses tab under real mouse and key input. Setup rows go in through seed, which commits
 * the program's connection so its next reads see them. Database effects of a click are asserted
 * right after it, while list contents are awaited.
 */
package org.dorbeza.feelingbetter.tabs;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.specific.Search;
import org.dorbeza.feelingbetter.ui.generic.GlobalHotkeyManager;
import org.junit.jupiter.api.Test;

class ProfCoursTabTest {

	/**
	 * Today's weekday in lower-case French, as the days in the jours column are written, for
	 * example mercredi.
	 */
	static final String TODAY = new SimpleDateFormat("EEEE", Locale.FRENCH).format(new Date());

	static JTabbedPane tabs() throws Exception {
		// The main tab pane is the one named Tabs.
		return find(mainWindow().getMainWindow(), JTabbedPane.class, t -> "Tabs".equals(t.getName()));
	}

	/** Selects the tab of the main window, as a click on it does. */
	static <T extends Component> T tab(String title, Class<T> type) throws Exception {
		JTabbedPane tabs = tabs();
		await("tab " + title, () -> tabs.indexOfTab(title) >= 0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
		return type.cast(tabs.getComponentAt(tabs.indexOfTab(title)));
	}

	/** Inserts on the side, then ends the program's read snapshot so that it sees the row. */
	static int seed(String sql, Object... params) throws Exception {
		// A null id from exec is returned as 0; callers inserting with a given key ignore it.
		Integer id = exec(sql, params);
		DatabaseHelper.get().commit();
		return id == null ? 0 : id;
	}

	/**
	 * Reads one column by Col, in view order.
	 */
	static List<Object> column(QueryTable t, Col col) {
		List<Object> res = new ArrayList<>();
		for (int i = 0; i < t.getRowCount(); i++) res.add(t.getValueAt(i, col));
		return res;
	}

	static void reload(QueryComboBox c) throws Exception {
		// Waits out any load in progress before update and then for the new load, so rows seeded
		// on the side are in the list before it is used.
		await("list loaded", () -> !c.isWaitingForResult());
		onEdt(c::update);
		await("list loaded again", () -> !c.isWaitingForResult());
	}

	static void enter(JTextField f) throws Exception {
		// Sends an Enter key press straight to the field, so its Enter handling runs without
		// window focus or a real keyboard.
		onEdt(() -> f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
	}

	/**
	 * A teacher is made from a person found by name, found again through the search, marked
	 * inactive and removed, with actif and the list checked at each step.
	 */
	@Test
	void profIsSearchedCreatedModifiedAndDeleted() throws Exception {
		ProfTab t = tab("Profs", ProfTab.class);
		int id = seed("INSERT INTO personne (nom, prenom) VALUES ('Profsearch', 'Zoé')");
		await("prof table", () -> t.table != null && t.table.getModel().getResultSet() != null);
		onEdt(() -> t.insertAction.actionPerformed(null));
		AutoGenEditTab<?> edit = find(t, AutoGenEditTab.class, x -> true);
		await("edit tab", () -> edit.isShowing());
		// The person field is a search combo. Setting its filter fills it with matching people,
		// which are awaited before the first is chosen.
		Search.PersonneSearch who = (Search.PersonneSearch) edit.form.get(Col.id_personne);
		onEdt(() -> who.setFilter("Profsearch"));
		await("person found", () -> who.getItemCount() > 0 && who.getItemAt(0).toString().contains("Profsearch"));
		onEdt(() -> {
			who.setSelectedIndex(0);
			((JCheckBox) edit.form.get(Col.actif)).setSelected(true);
			button(edit, "Creer").doClick();
		});
		// Read right after the click, so creating must be written by the time the event-thread
		// call returns.
		assertEquals(true, value("SELECT actif FROM professeur WHERE id_personne = ?", id));

		JTextField search = find(t, JTextField.class, f -> "Rechercher  ...".equals(f.getToolTipText()));
		// fsear lies inside Profsearch, so the search matches part of a name.
		onEdt(() -> search.setText("fsear"));
		enter(search);
		await("found by name", () -> column(t.table, Col.nom).equals(List.of("Profsearch")));
		onEdt(() -> t.table.setRowSelectionInterval(0, 0));
		// Loading is done when the form holds this person's id and Modifier is enabled.
		await("loaded", () -> Integer.valueOf(id).equals(edit.form.getValue(Col.id_personne)) && button(edit, "Modifier").isEnabled());
		onEdt(() -> {
			((JCheckBox) edit.form.get(Col.actif)).setSelected(false);
			button(edit, "Modifier").doClick();
		});
		assertEquals(false, value("SELECT actif FROM professeur WHERE id_personne = ?", id));
		await("list reloaded", () -> t.table.getRowCount() == 1);

		onEdt(() -> t.table.setRowSelectionInterval(0, 0));
		answer("Oui");
		onEdt(() -> t.removeAction.actionPerformed(null));
		assertNull(value("SELECT id_personne FROM professeur WHERE id_personne = ?", id));
		await("list emptied", () -> t.table.getRowCount() == 0);
		assertFalse(errorDialog());
	}

	/**
	 * Seven courses placed around today, two in a stage, are checked against each filter button
	 * and then against the name search.
	 */
	@Test
	void coursFiltersListTheirCourses() throws Exception {
		CoursTab t = tab("Cours", CoursTab.class);
		// other is every day but today. With mercredi, removing it leaves lundi,mardi,,jeudi,…;
		// the doubled comma is closed up, and a leading or trailing comma, as lundi or dimanche
		// would leave, is trimmed.
		String all = "lundi,mardi,mercredi,jeudi,vendredi,samedi,dimanche", other = all.replace(TODAY, "").replace(",,", ",").replaceAll("^,|,$", "");
		int stage = seed("INSERT INTO stage (nom_stage) VALUES ('Stage F')");
		// Dates are offsets in days from today.
		String ins = "INSERT INTO cours (nom_cours, debut, fin, debut_heure, fin_heure, jours, id_stage, montant_paye) VALUES (?, CURDATE() + INTERVAL ? DAY, CURDATE() + INTERVAL ? DAY, ?, ?, ?, ?, 10)";
		seed(ins, "F passé", -60, -1, "10:00", "11:00", all, null);
		seed(ins, "F futur", 1, 60, "10:00", "11:00", all, null);
		seed(ins, "F maintenant", -7, 7, "00:00", "23:59:59", TODAY, null);
		// Lasts one second from midnight today, so it is today but not now.
		seed(ins, "F aujourd'hui", -7, 7, "00:00", "00:00:01", TODAY, null);
		seed(ins, "F autre jour", -7, 7, "00:00", "23:59:59", other, null);
		seed(ins, "F stage en cours", -1, 5, "10:00", "11:00", all, stage);
		seed(ins, "F stage fini", -9, -2, "10:00", "11:00", all, stage);
		// Each row gives a filter button, a course it must list, an optional second one, and one
		// it must not list.
		Object[][] expected = {
				{ "Passés", "F passé", "F stage fini", "F futur" },
				{ "Valides", "F maintenant", "F stage en cours", "F passé" },
				{ "Futurs", "F futur", null, "F passé" },
				{ "Stages", "F stage en cours", null, "F stage fini" },
				{ "Maintenant", "F maintenant", null, "F aujourd'hui" },
				{ "Aujourd'hui", "F maintenant", "F aujourd'hui", "F autre jour" } };
		for (Object[] e : expected) {
			onEdt(() -> button(t, (String) e[0]).doClick());
			await(e[0] + " lists " + e[1] + ", " + e[2] + " and not " + e[3], () -> {
				List<Object> names = column(t.coursTbl, Col.nom_cours);
				return names.contains(e[1]) && (e[2] == null || names.contains(e[2])) && !names.contains(e[3]);
			});
		}
		onEdt(() -> t.searchFilter.setText("F stage"));
		enter(t.searchFilter);
		// Two course names hold F stage; the search also selects the Par nom filter.
		await("by name", () -> column(t.coursTbl, Col.nom_cours).size() == 2);
		assertTrue(button(t, "Par nom").isSelected());
	}

	/**
	 * A course is created with category, discipline, teacher and times, with only the package of
	 * its discipline offered. It is then loaded from the Aujourd'hui list, renamed and deleted.
	 */
	@Test
	void coursIsCreatedLoadedModifiedAndDeleted() throws Exception {
		CoursTab t = tab("Cours", CoursTab.class);
		int cat = seed("INSERT INTO categorie (nom_categorie) VALUES ('Adultes C')");
		int dis = seed("INSERT INTO discipline (nom_discipline) VALUES ('Salsa C')");
		int prof = seed("INSERT INTO personne (nom, prenom) VALUES ('Coursprof', 'Léa')");
		seed("INSERT INTO professeur VALUES (?, 1)", prof);
		int prod = seed("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait Salsa C', 100, CURDATE(), CURDATE())");
		seed("INSERT INTO package_desc VALUES (?, 'F', 'Adultes', 'Salsa', 1)", prod);
		// Same category pattern but another discipline, so this package must not be offered.
		prod = seed("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait Rock C', 100, CURDATE(), CURDATE())");
		seed("INSERT INTO package_desc VALUES (?, 'F', 'Adultes', 'Rock', 1)", prod);
		// the rows were written on the side: the lists the form already holds are loaded again
		for (Col col : new Col[] { Col.id_categorie, Col.id_discipline, Col.id_professeur })
			reload((QueryComboBox) t.dbf.get(col));
		// The course runs from 7 days ago to 53 days ahead. heure is taken on the last date, but
		// only its 19:30:00 time counts.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -7);
		Date debut = c.getTime();
		c.add(Calendar.DATE, 60);
		Date fin = c.getTime();
		c.set(Calendar.HOUR_OF_DAY, 19);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		Date heure = c.getTime();
		onEdt(() -> {
			t.dbf.setValue(Col.id_discipline, null); // the compatible packages are asked once, with both
			t.dbf.setValue(Col.id_categorie, cat);
			t.dbf.setValue(Col.id_discipline, dis);
			t.dbf.setValue(Col.id_professeur, prof);
			t.dbf.setValue(Col.nom_cours, "Salsa C");
			t.dbf.setValue(Col.debut, debut);
			t.dbf.setValue(Col.fin, fin);
			t.dbf.setValue(Col.debut_heure, heure);
			t.dbf.setValue(Col.montant_paye, new BigDecimal("30"));
			t.dbf.setValue(Col.jours, TODAY);
		});
		await("compatible packages", () -> column(t.packCDTbl, Col.nom_produit).contains("Forfait Salsa C"));
		assertFalse(column(t.packCDTbl, Col.nom_produit).contains("Forfait Rock C"));
		onEdt(() -> button(t, "Créer un cours").doClick());
		Object[] row = rows("SELECT id_cours, id_categorie, id_discipline, id_professeur, jours, montant_paye, CAST(debut_heure AS CHAR) FROM cours WHERE nom_cours = 'Salsa C'").get(0);
		// Column 0, the id, is skipped; montant_paye reads back with scale 2 and the time as text
		// through the CAST.
		assertArrayEquals(new Object[] { cat, dis, prof, TODAY, new BigDecimal("30.00"), "19:30:00" }, Arrays.copyOfRange(row, 1, 7));

		onEdt(() -> button(t, "Aujourd'hui").doClick());
		await("listed today", () -> column(t.coursTbl, Col.nom_cours).contains("Salsa C"));
		onEdt(() -> {
			// The name is cleared so the await below proves it came back from loading the row.
			t.dbf.setValue(Col.nom_cours, null);
			int r = column(t.coursTbl, Col.nom_cours).indexOf("Salsa C");
			t.coursTbl.setRowSelectionInterval(r, r);
		});
		await("loaded", () -> "Salsa C".equals(t.dbf.getValue(Col.nom_cours)) && row[0].equals(t.dbf.getValue(Col.id_cours)));
		assertEquals("19:30", new SimpleDateFormat("HH:mm").format(t.dbf.getValue(Col.debut_heure)));
		onEdt(() -> {
			t.dbf.setValue(Col.nom_cours, "Salsa modifiée C");
			button(t, "Modifier le cours sélectionné").doClick();
		});
		assertEquals("Salsa modifiée C", value("SELECT nom_cours FROM cours WHERE id_cours = ?", row[0]));
		await("list shows it", () -> column(t.coursTbl, Col.nom_cours).contains("Salsa modifiée C"));

		onEdt(() -> {
			int r = column(t.coursTbl, Col.nom_cours).indexOf("Salsa modifiée C");
			t.coursTbl.setRowSelectionInterval(r, r);
		});
		answer("Oui");
		onEdt(() -> button(t, "Supprimer le cours sélectionné").doClick());
		assertNull(value("SELECT id_cours FROM cours WHERE id_cours = ?", row[0]));
		await("list updated", () -> !column(t.coursTbl, Col.nom_cours).contains("Salsa modifiée C"));
		assertFalse(errorDialog());
	}

	/** Searches the courses by name, as Enter in the search field does, and waits for the one listed. */
	static void searchCours(CoursTab t, String nom) throws Exception {
		onEdt(() -> t.searchFilter.setText(nom));
		enter(t.searchFilter);
		await(nom + " listed alone", () -> column(t.coursTbl, Col.nom_cours).equals(List.of(nom)));
	}

	/**
	 * After a new search puts another course on the row that was selected, selecting that row must
	 * load and delete the new course, not the earlier one.
	 */
	@Test
	void aCourseOnTheRowOfTheOneSelectedBeforeANewSearchIsTheOneLoadedAndDeleted() throws Exception {
		CoursTab t = tab("Cours", CoursTab.class);
		String ins = "INSERT INTO cours (nom_cours, debut, fin, debut_heure, fin_heure, montant_paye) VALUES (?, CURDATE(), CURDATE(), '10:00', '11:00', 10)";
		int salsa = seed(ins, "Salsa reliste"), rock = seed(ins, "Rock reliste");
		searchCours(t, "Salsa reliste");
		onEdt(() -> t.coursTbl.setRowSelectionInterval(0, 0));
		await("Salsa loaded", () -> Integer.valueOf(salsa).equals(t.dbf.getValue(Col.id_cours)));
		searchCours(t, "Rock reliste");
		onEdt(() -> t.coursTbl.setRowSelectionInterval(0, 0));
		await("Rock loaded", () -> Integer.valueOf(rock).equals(t.dbf.getValue(Col.id_cours)));
		answer("Oui");
		onEdt(() -> button(t, "Supprimer le cours sélectionné").doClick());
		assertNull(value("SELECT id_cours FROM cours WHERE id_cours = ?", rock));
		assertNotNull(value("SELECT id_cours FROM cours WHERE id_cours = ?", salsa));
	}

	@Test
	void ctrlGShowsCoursAndFocusesItsSearch() throws Exception {
		JTabbedPane tabs = tabs();
		Window w = mainWindow().getMainWindow();
		// The window is ready once all six tabs are added.
		await("tabs", () -> tabs.getTabCount() == 6);
		CoursTab t = (CoursTab) tabs.getComponentAt(tabs.indexOfTab("Cours"));
		// another test may have built a main window of its own since, whose tab then owns the key
		onEdt(() -> GlobalHotkeyManager.getInstance().getActionMap().put(CoursTab.FOCUS_COURS_KEY, t.focusCours));
		Point[] at = new Point[1];
		onEdt(() -> {
			// The centre of tab 0 on screen is its bounds within the pane plus the pane's screen
			// location; bounds at x 10, width 60 give an x offset of 40.
			Rectangle r = tabs.getBoundsAt(0);
			at[0] = tabs.getLocationOnScreen();
			at[0].translate(r.x + r.width / 2, r.y + r.height / 2);
		});
		// Robot sends real input through the platform, so this test needs a screen.
		Robot robot = new Robot();
		robot.mouseMove(at[0].x, at[0].y); // a click on the tab Élèves
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Both the switch to tab 0 and window focus are awaited, since the key presses go to the
		// focused window.
		await("Élèves shown", () -> tabs.getSelectedIndex() == 0 && w.isFocused());
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_G);
		robot.keyRelease(KeyEvent.VK_G);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		await("Cours shown and its search focused", () -> tabs.getSelectedComponent() == t
				&& KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == t.searchFilter);
	}
}
