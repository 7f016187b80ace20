/*
 * Checks the products tab in several ways. The type radios filter the product list and decide
 * which fields show. Cards and packages are created, loaded, renamed and deleted, and categories
 * are ticked from a stored pattern. Inverted dates and an overlong discipline list are refused.
 * Products are seeded with direct inserts valid from START to END and committed through
 * DatabaseHelper so the tab sees them. Widgets are told apart by column width, tooltip or order in
 * the component tree, and saves are checked in the list or by polling SQL counts.
 */
package org.dorbeza.feelingbetter.tabs;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.junit.jupiter.api.Test;

class ProduitTabTest {

	/**
	 * Every seeded product is valid from today to one year ahead, bound as java.sql.Date values.
	 */
	static final Date START = Date.valueOf(LocalDate.now()), END = Date.valueOf(LocalDate.now().plusYears(1));

	/** The Produits tab, selected as a user does, so its UI is built. */
	static ProduitTab tab() throws Exception {
		Container main = (Container) mainWindow().getMainWindow();
		JTabbedPane tabs = find(main, JTabbedPane.class, t -> t.indexOfTab("Produits") >= 0);
		await("the Produits tab", () -> tabs.indexOfTab("Produits") >= 0);
		onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Produits")));
		// Returns the first ProduitTab under the main window rather than going by tab index.
		return find(main, ProduitTab.class, t -> true);
	}

	/**
	 * Collects every component of the type under root, depth first in child order, nested
	 * containers included. Callers rely on that order, as with dates.get(0) for the start and
	 * skip(1) for a second match.
	 */
	static <T> List<T> all(Container root, Class<T> type) {
		List<T> res = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) res.add(type.cast(c));
			if (c instanceof Container) res.addAll(all((Container) c, type));
		}
		return res;
	}

	/**
	 * The course-count field is the formatted field whose tooltip starts with Nombre.
	 */
	static JFormattedTextField nbCours(ProduitTab t) {
		return find(t, JFormattedTextField.class, f -> f.getToolTipText() != null && f.getToolTipText().startsWith("Nombre"));
	}

	/**
	 * A failing query gives -1, which no expected count equals, so awaits keep polling.
	 */
	static long count(String sql, Object... params) {
		try {
			return ((Number) value(sql, params)).longValue();
		} catch (Exception e) {
			return -1;
		}
	}

	static QueryTable list(ProduitTab t) {
		return find(t, QueryTable.class, q -> true);
	}

	/**
	 * Looks in every cell of the model, so matching does not depend on sorting or filtering in the
	 * view.
	 */
	static boolean lists(QueryTable table, String name) {
		for (int r = 0; r < table.getModel().getRowCount(); r++)
			for (int c = 0; c < table.getModel().getColumnCount(); c++)
				if (name.equals(table.getModel().getValueAt(r, c))) return true;
		return false;
	}

	/** Fills name, price 120.50 and dates; the number of courses is left empty. */
	static void fill(ProduitTab t, String nom, Date debut, Date fin) throws Exception {
		onEdt(() -> {
			// The name is the only text field 50 columns wide, the price is the first
			// VJFormattedTextField, and the two date choosers come by order: start, then end.
			find(t, ComponentFactory.VJTextField.class, f -> f.getColumns() == 50).setValue(nom);
			find(t, ComponentFactory.VJFormattedTextField.class, f -> true).setValue(new BigDecimal("120.50"));
			nbCours(t).setValue(null);
			List<ComponentFactory.VJDateChooser> dates = all(t, ComponentFactory.VJDateChooser.class);
			dates.get(0).setDate(debut);
			dates.get(1).setDate(fin);
		});
	}

	/** Types the text in the course count and leaves the field, which commits it or, if it can't, reverts it. */
	static void typeCount(ProduitTab t, String text) {
		JFormattedTextField f = nbCours(t);
		// commitEdit parses the text into the value. When it throws, setValue with the current
		// value puts the text back to the last committed one.
		f.setText(text);
		try {
			f.commitEdit();
		} catch (ParseException e) {
			f.setValue(f.getValue());
		}
	}

	/**
	 * Waits for the name in the model, then selects each view row whose model column 2 holds it;
	 * if several match, the last stays selected.
	 */
	static void select(QueryTable list, String nom) throws Exception {
		await(nom + " listed", () -> lists(list, nom));
		onEdt(() -> {
			for (int r = 0; r < list.getRowCount(); r++)
				if (nom.equals(list.getModel().getValueAt(list.convertRowIndexToModel(r), 2)))
					list.setRowSelectionInterval(r, r);
		});
	}

	static void type(ProduitTab t, String label) throws Exception {
		onEdt(() -> find(t, JRadioButton.class, b -> label.equals(b.getText())).doClick());
	}

	/**
	 * Each type radio must list only its own kind of product and show the course count only for
	 * types with package fields. A tab not yet filtered by type lists packages too.
	 */
	@Test
	void typeRadiosFilterTheListAndShowPackageFieldsForPackagesOnly() throws Exception {
		ProduitTab t = tab();
		exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('I', 'Inscr radios', 30, ?, ?)", START, END);
		int forf = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait radios', 90, ?, ?)", START, END);
		exec("INSERT INTO package_desc VALUES (?, 'F', '.*', '.*', 2)", forf);
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		// A separate tab is built and selected to see its list before any radio is clicked.
		ProduitTab fresh = new ProduitTab();
		onEdt(fresh::select);
		await("every package listed before a type is chosen", () -> lists(list(fresh), "Forfait radios"));
		JFormattedTextField nbCours = nbCours(t);
		type(t, "Forfait");
		await("forfaits listed", () -> lists(list(t), "Forfait radios") && !lists(list(t), "Inscr radios"));
		assertTrue(nbCours.isShowing());
		type(t, "Inscription");
		await("inscriptions listed", () -> lists(list(t), "Inscr radios") && !lists(list(t), "Forfait radios"));
		// Inscription hides the course count, while Forfait and Carte de stage show it.
		assertFalse(nbCours.isShowing());
		type(t, "Carte de stage");
		assertTrue(nbCours.isShowing());
	}

	/**
	 * A course card whose count was typed then cleared is stored with a null nb_cours, with both
	 * patterns '.*' after ticking Toutes.
	 */
	@Test
	void createsAPackageWithUnlimitedCourses() throws Exception {
		ProduitTab t = tab();
		type(t, "Carte de cours");
		fill(t, "Carte créée", START, END);
		onEdt(() -> {
			// Typing 10 and then clearing the field must end with no count, not the 10 typed
			// first.
			typeCount(t, "10");
			typeCount(t, "");
		});
		onEdt(() -> find(t, JCheckBox.class, c -> "Toutes".equals(c.getText())).doClick());
		SwingUtilities.invokeLater(() -> button(t, "Créer une carte de cours").doClick());
		await("the card listed", () -> lists(list(t), "Carte créée"));
		Object[] row = rows("SELECT d.type, prix, k.type, regex_categorie, regex_discipline, nb_cours FROM produit_desc d"
				+ " JOIN package_desc k USING (id_produit) WHERE nom_produit = 'Carte créée'").get(0);
		// Product type, price, package type, both patterns and nb_cours, with prix read back as
		// 120.50.
		assertArrayEquals(new Object[] { "C", new BigDecimal("120.50"), "C", ".*", ".*", null }, row);
	}

	/**
	 * A package with cents and no course limit must load as 45.5 with an empty count. It must keep
	 * those values when only the name changes, then vanish from table and list once deleted.
	 */
	@Test
	void selectingLoadsCentsAndUnlimitedThenModifierSavesAndSupprimerDeletes() throws Exception {
		ProduitTab t = tab();
		int id = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait illimité', 45.50, ?, ?)", START, END);
		exec("INSERT INTO package_desc VALUES (?, 'F', '.*', 'Salsa', NULL)", id);
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		type(t, "Forfait");
		QueryTable list = list(t);
		await("the forfait listed", () -> lists(list, "Forfait illimité"));
		ComponentFactory.VJTextField nom = find(t, ComponentFactory.VJTextField.class, f -> f.getColumns() == 50);
		select(list, "Forfait illimité");
		assertEquals("Forfait illimité", nom.getText());
		assertEquals("45.5", find(t, ComponentFactory.VJFormattedTextField.class, f -> true).getText());
		assertNull(nbCours(t).getValue());
		onEdt(() -> {
			nom.setValue("Forfait renommé");
			// Typing 6 and then clearing leaves the count empty, so the save keeps nb_cours null.
			typeCount(t, "6");
			typeCount(t, "");
			button(t, "Modifier le forfait sélectionné").doClick();
		});
		await("the new name saved", () -> count("SELECT COUNT(*) FROM produit_desc JOIN package_desc USING (id_produit)"
				+ " WHERE nom_produit = 'Forfait renommé' AND prix = 45.50 AND regex_discipline = 'Salsa' AND nb_cours IS NULL") == 1);
		select(list, "Forfait renommé");
		// Oui is registered before the click, which is posted with invokeLater so the test thread
		// stays free while the confirmation shows.
		answer("Oui");
		SwingUtilities.invokeLater(() -> button(t, "Supprimer le forfait sélectionné").doClick());
		await("the forfait deleted", () -> count("SELECT COUNT(*) FROM produit_desc WHERE id_produit = ?", id) == 0);
		await("the list without it", () -> !lists(list, "Forfait renommé"));
	}

	/**
	 * After switching from Monitorat to Professorat, the product loaded before can no longer be
	 * modified, and picking one of the new type loads it.
	 */
	@Test
	void aTypeSwitchLeavesNoProductToModifyAndTheProductPickedThenIsLoaded() throws Exception {
		ProduitTab t = tab();
		exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('M', 'Monitorat bascule', 40, ?, ?)", START, END);
		exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('P', 'Professorat bascule', 50, ?, ?)", START, END);
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		ComponentFactory.VJTextField nom = find(t, ComponentFactory.VJTextField.class, f -> f.getColumns() == 50);
		type(t, "Monitorat");
		select(list(t), "Monitorat bascule");
		assertEquals("Monitorat bascule", nom.getText());
		type(t, "Professorat");
		await("the professorat listed", () -> lists(list(t), "Professorat bascule") && !lists(list(t), "Monitorat bascule"));
		// The first button whose text starts with Modifier must be disabled once the type switch
		// has dropped the selection.
		assertFalse(find(t, JButton.class, b -> b.getText().startsWith("Modifier")).isEnabled());
		select(list(t), "Professorat bascule");
		assertEquals("Professorat bascule", nom.getText());
	}

	@Test
	void categoriesOfOneLetterOrWithBracketsAreTickedWhenClickedAndWhenLoaded() throws Exception {
		// Only makes sure the main window exists. The tab under test is built after the categories
		// are inserted, so it lists them.
		mainWindow();
		exec("INSERT INTO categorie (nom_categorie) VALUES ('B'), ('Salsa (débutant)')");
		int id = exec("INSERT INTO produit_desc (type, nom_produit, prix, debut, fin) VALUES ('F', 'Forfait catégories', 60, ?, ?)", START, END);
		exec("INSERT INTO package_desc VALUES (?, 'F', 'Salsa (débutant)|B', '.*', NULL)", id);
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		ProduitTab t = new ProduitTab();
		onEdt(t::select);
		await("the categories", () -> find(t, JCheckBox.class, c -> "Salsa (débutant)".equals(c.getText())) != null);
		JCheckBox b = find(t, JCheckBox.class, c -> "B".equals(c.getText()));
		JCheckBox salsa = find(t, JCheckBox.class, c -> "Salsa (débutant)".equals(c.getText()));
		// The click and the read are both posted to the event thread, which runs them in order.
		// The future therefore gets the box state after the click, awaited for at most ten
		// seconds.
		SwingUtilities.invokeLater(b::doClick);
		CompletableFuture<Boolean> clicked = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> clicked.complete(b.isSelected()));
		assertTrue(clicked.get(10, TimeUnit.SECONDS));
		type(t, "Forfait");
		select(list(t), "Forfait catégories");
		// Loading the pattern Salsa (débutant)|B must tick both boxes.
		assertTrue(salsa.isSelected());
		assertTrue(b.isSelected());
	}

	@Test
	void anEndBeforeTheStartIsRefusedWithTheRuleToldRight() throws Exception {
		ProduitTab t = tab();
		type(t, "Inscription");
		// The start is two years ahead while END is one year ahead, so the end comes first.
		fill(t, "Dates inversées", Date.valueOf(LocalDate.now().plusYears(2)), END);
		// One-element holder for the dialog text, written inside the handler lambda.
		String[] told = new String[1];
		// For a dialog with that title, reads the option pane's message and closes it with OK.
		whenDialog(d -> "Données obligatoires manquantes".equals(d.getTitle()), d -> {
			told[0] = (String) find(d, JOptionPane.class, p -> true).getMessage();
			button(d, "OK").doClick();
		});
		SwingUtilities.invokeLater(() -> button(t, "Créer une inscription").doClick());
		await("the warning", () -> told[0] != null);
		assertEquals("La date de fin doit être supérieure à la date de début", told[0]);
		assertEquals(0L, value("SELECT COUNT(*) FROM produit_desc WHERE nom_produit = 'Dates inversées'"));
	}

	/**
	 * A package whose discipline list cannot be stored must leave no produit_desc row either.
	 */
	@Test
	void aPackageWhoseRowCannotBeWrittenLeavesNoProductBehind() throws Exception {
		// A new tab, whose custom discipline field is still empty.
		ProduitTab t = new ProduitTab();
		onEdt(t::select);
		// Ready once both Personnalisé radios exist.
		await("the custom choices", () -> all(t, JRadioButton.class).stream().filter(b -> "Personnalisé".equals(b.getText())).count() == 2);
		type(t, "Forfait");
		fill(t, "Forfait trop de disciplines", START, END);
		// Thirty disciplines make a list longer than the package row holds.
		String disciplines = IntStream.range(0, 30).mapToObj(i -> "Discipline " + i).collect(Collectors.joining("|"));
		onEdt(() -> {
			// Takes the second Personnalisé radio and the second 30-column text field in component
			// order.
			all(t, JRadioButton.class).stream().filter(b -> "Personnalisé".equals(b.getText())).skip(1).findFirst().get().doClick();
			all(t, ComponentFactory.VJTextField.class).stream().filter(f -> f.getColumns() == 30).skip(1).findFirst().get()
					.setValue(disciplines);
		});
		// Answers the error dialog with Continuer; the await below watches the returned list.
		List<javax.swing.JDialog> error = answer("Continuer");
		SwingUtilities.invokeLater(() -> button(t, "Créer un forfait").doClick());
		await("the error told", () -> !error.isEmpty());
		// The program's connection is committed before counting, so a row left pending in its
		// transaction would be seen.
		onEdt(() -> DatabaseHelper.get().commitUnchecked());
		assertEquals(0L, value("SELECT COUNT(*) FROM produit_desc WHERE nom_produit = 'Forfait trop de disciplines'"));
	}
}
