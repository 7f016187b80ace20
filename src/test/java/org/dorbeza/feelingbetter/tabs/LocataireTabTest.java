/*
 * Drives the renters tab of the running main window through its Swing components. Rows are written
 * straight to the database as setup, and results are checked by polling SQL counts. Each test
 * selects the tab, seeds renters or rooms and commits through DatabaseHelper so the program sees
 * them. It then works the search field and the edit, rentals, payments and quotes sub-tabs. Widget
 * changes run on the event thread via onEdt, while clicks whose handling may show a dialog are
 * posted with invokeLater and their effects awaited rather than asserted at once.
 */
package org.dorbeza.feelingbetter.tabs;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.junit.jupiter.api.Test;

class LocataireTabTest {

	/** The Locs tab, selected as a user does. */
	static LocataireTab tab() throws Exception {
		Container main = (Container) mainWindow().getMainWindow();
		// The main tab pane is picked by its Élèves tab. Locs is awaited on its own so that the
		// index lookups below never get -1.
		JTabbedPane tabs = find(main, JTabbedPane.class, t -> t.indexOfTab("Élèves") >= 0);
		await("the Locs tab", () -> tabs.indexOfTab("Locs") >= 0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Locs")));
		return (LocataireTab) tabs.getComponentAt(tabs.indexOfTab("Locs"));
	}

	/**
	 * Creates a person and makes it a renter, returning the id that exec gives for the first
	 * insert. The commit goes through the program's own helper on the event thread so later
	 * searches in the UI see both rows.
	 */
	static int renter(String nom, String prenom) throws Exception {
		int id = exec("INSERT INTO personne (nom, prenom) VALUES (?, ?)", nom, prenom);
		exec("INSERT INTO locataire (id_personne) VALUES (?)", id);
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		return id;
	}

	/** Types the text in the search field, which runs the search, and waits for the names listed. */
	static void search(LocataireTab t, String text, String... expected) throws Exception {
		// The search field is picked as the VJTextField sitting directly in a JToolBar.
		onEdt(() -> find(t, ComponentFactory.VJTextField.class, f -> f.getParent() instanceof JToolBar).setValue(text));
		// A one-element array holds the count of failed checks, since the lambda below can only
		// capture effectively final variables.
		int[] checks = { 0 };
		// The comparison is order-sensitive, so expected names must be given in the order the
		// table shows them. With none given, it waits for an empty table.
		await("the names " + List.of(expected), () -> {
			List<Object> names = new ArrayList<>();
			for (int r = 0; r < t.table.getRowCount(); r++)
				names.add(t.table.getValueAt(r, Col.nom) + " " + t.table.getValueAt(r, Col.prenom));
			// Two searches run at once share one cached statement and may swap their rows (left to
			// the lead): search again, as Enter does.
			if (!names.equals(List.of(expected)) && ++checks[0] % 10 == 0)
				t.searchAction.actionPerformed(null);
			return names.equals(List.of(expected));
		});
	}

	/**
	 * Selects the view row whose model nom equals the name, mapping view rows to model rows so a
	 * sorted table still matches. If several rows match, the last one stays selected; if none
	 * does, the selection is left as it was.
	 */
	static void selectRow(QueryTable table, String nom) throws Exception {
		onEdt(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				if (nom.equals(table.getModel().getValueAt(table.convertRowIndexToModel(r), Col.nom)))
					table.setRowSelectionInterval(r, r);
		});
	}

	/**
	 * Finds a toolbar button by identity of its Action, independent of its text or icon.
	 */
	static AbstractButton toolbarButton(LocataireTab t, Action a) {
		return find(t, AbstractButton.class, b -> b.getAction() == a);
	}

	/**
	 * Searches every tab pane inside the renters tab for a sub-tab with exactly this title,
	 * leading space included.
	 */
	static Component detail(LocataireTab t, String title) {
		JTabbedPane details = find(t, JTabbedPane.class, p -> p.indexOfTab(title) >= 0);
		return details.getComponentAt(details.indexOfTab(title));
	}

	/**
	 * Two renters share a surname, so one search must list both. A third renter is then created
	 * from the edit sub-tab, its company changed and the renter deleted, each step checked in the
	 * database.
	 */
	@Test
	void searchAddEditAndDeleteRenters() throws Exception {
		LocataireTab t = tab();
		renter("Locsrch", "Abel");
		renter("Locsrch", "Zoe");
		search(t, "Locsrch", "Locsrch Zoe", "Locsrch Abel");

		onEdt(() -> toolbarButton(t, t.insertAction).doClick());
		Container edit = (Container) detail(t, " Éditer");
		onEdt(() -> {
			// Fields are found by component name, which here is their label text.
			find(edit, ComponentFactory.VJTextField.class, f -> "Nom".equals(f.getName())).setValue("Locnew");
			find(edit, ComponentFactory.VJTextField.class, f -> "Prénom".equals(f.getName())).setValue("Ida");
			find(edit, ComponentFactory.VJTextField.class, f -> "Entreprise".equals(f.getName())).setValue("Danse SA");
		});
		// Posted with invokeLater rather than onEdt so the test thread does not wait on the
		// click's handling; the insert is then awaited in the database.
		SwingUtilities.invokeLater(() -> button(edit, "Creer").doClick());
		await("the renter inserted", () -> count("SELECT COUNT(*) FROM personne JOIN locataire USING (id_personne)"
				+ " WHERE nom = 'Locnew' AND entreprise = 'Danse SA'") == 1);
		search(t, "Locnew", "Locnew Ida");

		// Selecting the new renter loads it into the same edit form, so only the company is
		// changed before Modifier.
		selectRow(t.table, "Locnew");
		onEdt(() -> find(edit, ComponentFactory.VJTextField.class, f -> "Entreprise".equals(f.getName())).setValue("Salsa SARL"));
		SwingUtilities.invokeLater(() -> button(edit, "Modifier").doClick());
		await("the renter changed", () -> count("SELECT COUNT(*) FROM locataire WHERE entreprise = 'Salsa SARL'") == 1);

		// The confirmation answer is set up before the delete click that asks the question.
		answer("Oui");
		SwingUtilities.invokeLater(() -> toolbarButton(t, t.removeAction).doClick());
		await("the renter deleted", () -> count("SELECT COUNT(*) FROM locataire JOIN personne USING (id_personne) WHERE nom = 'Locnew'") == 0);
		// No names given: waits until the search for the deleted renter lists nothing.
		search(t, "Locnew");
	}

	/**
	 * A failing query gives -1, which no expected count equals, so an await built on it keeps
	 * polling instead of throwing.
	 */
	static long count(String sql, Object... params) {
		try {
			return ((Number) value(sql, params)).longValue();
		} catch (Exception e) {
			return -1;
		}
	}

	/** A room at 20/30 € an hour on weekdays (day/evening), 40/50 € on weekends. */
	static int room(String nom) throws Exception {
		// The four rates go in the order weekday day, weekday evening, weekend day, weekend
		// evening.
		int id = exec("INSERT INTO salle (nom_salle, tarif_sem_ht, tarif_sem_soir_ht, tarif_wke_ht, tarif_wke_soir_ht)"
				+ " VALUES (?, 20, 30, 40, 50)", nom);
		onEdt(() -> {
			DatabaseHelper.get().commitUnchecked();
			// Firing the salle table view's data change lets room lists already built pick up the
			// new room, which awaitRoom then waits for.
			TableView.salle.fireTableDataChanged();
		});
		return id;
	}

	/** Opens the renter's details on the given sub-tab. */
	static <C extends Component> C open(LocataireTab t, String nom, String prenom, String title) throws Exception {
		// Search and selection load the renter into the details panel. The sub-tab is then chosen
		// by title and returned with an unchecked cast to the caller's type.
		search(t, nom, nom + " " + prenom);
		selectRow(t.table, nom);
		JTabbedPane details = find(t, JTabbedPane.class, p -> p.indexOfTab(title) >= 0);
		onEdt(() -> details.setSelectedIndex(details.indexOfTab(title)));
		return (C) details.getComponentAt(details.indexOfTab(title));
	}

	static void awaitRoom(LocataireLocTab loc, int salle) throws Exception {
		// The room field is a QueryComboBox whose items carry an id. The room is ready once an
		// item's id equals the new one, compared as Integer objects.
		QueryComboBox rooms = (QueryComboBox) loc.form.get(Col.id_salle);
		await("the room listed", () -> {
			for (int i = 0; i < rooms.getItemCount(); i++)
				if (Integer.valueOf(salle).equals(rooms.getItemAt(i).id)) return true;
			return false;
		});
	}

	/**
	 * Sets any form field through its NVM value interface, whatever the widget, with an unchecked
	 * cast.
	 */
	@SuppressWarnings("unchecked")
	static void set(LocataireLocTab loc, Col col, Object value) {
		((ComponentFactory.NVM<Object>) loc.form.get(col)).setValue(value);
	}

	/**
	 * The given day at a whole hour in the system time zone. Time fields use only the hour, and
	 * date fields take hour 0 as midnight.
	 */
	static Date at(LocalDate d, int hour) {
		return Date.from(d.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant());
	}

	@Test
	void rentalPricedFromTheRoomRatesIsCreatedLoadedAndChanged() throws Exception {
		LocataireTab t = tab();
		int renter = renter("Locrent", "Paul");
		int salle = room("Salle prix");
		LocataireLocTab loc = open(t, "Locrent", "Paul", " Locations");
		// next(MONDAY) is strictly after today, so monday to monday+6 days (a Sunday) holds
		// exactly one Monday and one Saturday. For example, a Wednesday today gives the coming
		// Monday to the following Sunday.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
		// The room must be in the combo before it can be set by id.
		awaitRoom(loc, salle);
		onEdt(() -> {
			set(loc, Col.id_salle, salle);
			set(loc, Col.debut, at(monday, 0));
			set(loc, Col.fin, at(monday.plusDays(6), 0));
			set(loc, Col.jours, "lundi,samedi");
			set(loc, Col.debut_heure, at(monday, 18));
			set(loc, Col.fin_heure, at(monday, 21));
		});
		// Monday: 1 h at 20 + 2 h at 30; Saturday: 1 h at 40 + 2 h at 50 (evening from 19 h).
		assertEquals(0, new BigDecimal(220).compareTo((BigDecimal) loc.form.getValue(Col.montant)));
		assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) loc.form.getValue(Col.nb_heures)));
		// Until 1 h after midnight: 1 h at 20 + 6 h at 30 on Monday, 1 h at 40 + 6 h at 50 on Saturday.
		onEdt(() -> set(loc, Col.fin_heure, at(monday, 1)));
		assertEquals(0, new BigDecimal(540).compareTo((BigDecimal) loc.form.getValue(Col.montant)));
		assertEquals(0, new BigDecimal(14).compareTo((BigDecimal) loc.form.getValue(Col.nb_heures)));
		// The end goes back to 21 h so the day checks below start from the 220 total.
		onEdt(() -> set(loc, Col.fin_heure, at(monday, 21)));
		// Saturday unticked: Monday alone, 1 h at 20 + 2 h at 30; then ticked again.
		JCheckBox samedi = find(loc, JCheckBox.class, c -> "samedi".equals(c.getText()));
		onEdt(samedi::doClick);
		assertEquals(0, new BigDecimal(80).compareTo((BigDecimal) loc.form.getValue(Col.montant)));
		onEdt(samedi::doClick);
		assertEquals(0, new BigDecimal(220).compareTo((BigDecimal) loc.form.getValue(Col.montant)));
		SwingUtilities.invokeLater(() -> button(loc, "Creer").doClick());
		// The stored row must hold the same totals and days as the form; debut_heure compares as
		// text, 18 h being '18:00:00'.
		await("the rental recorded", () -> count("SELECT COUNT(*) FROM location WHERE id_personne = ? AND id_salle = ?"
				+ " AND montant = 220 AND nb_heures = 6 AND jours = 'lundi,samedi' AND debut_heure = '18:00:00'", renter, salle) == 1);
		// The rentals sub-tab holds a single QueryTable, its list of rentals.
		QueryTable rentals = find(loc, QueryTable.class, q -> true);
		await("the rental listed", () -> rentals.getRowCount() == 1);

		// The amount is cleared before the row is selected, so the 220 read next can only come
		// from loading that row.
		onEdt(() -> {
			set(loc, Col.montant, null);
			rentals.setRowSelectionInterval(0, 0);
		});
		assertEquals(0, new BigDecimal(220).compareTo((BigDecimal) loc.form.getValue(Col.montant)));
		// 18 h is 18 × 60 = 1080 minutes after midnight.
		assertEquals(18 * 60, LocataireLocTab.minutesSinceMidnight((Date) loc.form.getValue(Col.debut_heure)));
		onEdt(() -> set(loc, Col.commentaire, "Stage d'été"));
		SwingUtilities.invokeLater(() -> button(loc, "Modifier").doClick());
		// The apostrophe is doubled to sit inside the SQL string literal.
		await("the rental changed", () -> count("SELECT COUNT(*) FROM location WHERE id_personne = ?"
				+ " AND commentaire = 'Stage d''été'", renter) == 1);
	}

	/**
	 * A rental created after pressing the rentals table's own insert button must still be stored
	 * against the selected renter.
	 */
	@Test
	void theBlankInsertRowKeepsTheRenterForCreer() throws Exception {
		LocataireTab t = tab();
		int renter = renter("Locblank", "Rita");
		int salle = room("Salle vide");
		LocataireLocTab loc = open(t, "Locblank", "Rita", " Locations");
		QueryTable rentals = find(loc, QueryTable.class, q -> true);
		awaitRoom(loc, salle);
		// The button bound to the rentals table's insertAction, not the tab toolbar's.
		onEdt(() -> find(loc, AbstractButton.class, b -> b.getAction() == rentals.insertAction).doClick());
		LocalDate day = LocalDate.now();
		onEdt(() -> {
			set(loc, Col.id_salle, salle);
			set(loc, Col.debut, at(day, 0));
			set(loc, Col.fin, at(day, 0));
			set(loc, Col.debut_heure, at(day, 9));
			set(loc, Col.fin_heure, at(day, 10));
		});
		SwingUtilities.invokeLater(() -> button(loc, "Creer").doClick());
		await("the rental recorded", () -> count("SELECT COUNT(*) FROM location WHERE id_personne = ? AND id_salle = ?", renter, salle) == 1);
	}

	@Test
	void paymentsAndQuotesWorkForRenters() throws Exception {
		LocataireTab t = tab();
		int renter = renter("Locpaie", "Lea");
		// The quote is inserted directly and committed so the D&F sub-tab can find it.
		exec("INSERT INTO devis (id_personne, num_devis, nom_devis) VALUES (?, 1, 'LL/01/26/001/D')", renter);
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		PaiementTab<?> paie = open(t, "Locpaie", "Lea", " Paiements");
		onEdt(() -> {
			((ComponentFactory.NVM<Object>) paie.form.get(Col.montant)).setValue(new BigDecimal("75.00"));
			((JComboBox<?>) paie.form.get(Col.type)).setSelectedItem("CASH");
			((JComboBox<?>) paie.form.get(Col.quoi)).setSelectedItem("LOCATION");
		});
		SwingUtilities.invokeLater(() -> button(paie, "Valider ce paiement").doClick());
		await("the payment recorded", () -> count("SELECT COUNT(*) FROM paiement WHERE id_personne = ? AND montant = 75"
				+ " AND type = 'CASH' AND quoi = 'LOCATION'", renter) == 1);
		await("the payment listed", () -> paie.currentP.getRowCount() == 1);
		// the payment's own columns show, not those of its (here absent) invoice
		List<Object> shown = new ArrayList<>();
		// Each column becomes a Name=value text, so the check below can look for one pair and for
		// a column name anywhere in the list.
		for (int c = 0; c < paie.currentP.getColumnCount(); c++)
			shown.add(paie.currentP.getColumnName(c) + "=" + paie.currentP.getValueAt(0, c));
		assertTrue(shown.contains("Quoi=LOCATION") && !shown.toString().contains("Fichier"), shown.toString());

		DevisFactureTab<?> df = open(t, "Locpaie", "Lea", " D&F");
		// Listed once there is one row whose model nom_devis equals the inserted number.
		await("the quote listed", () -> df.devisTbl.getRowCount() == 1
				&& "LL/01/26/001/D".equals(df.devisTbl.getModel().getValueAt(0, Col.nom_devis)));
	}
}
