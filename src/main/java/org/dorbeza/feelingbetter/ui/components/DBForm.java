package org.dorbeza.feelingbetter.ui.components;

import static org.dorbeza.feelingbetter.ui.generic.UIHelper.embedComp;
import static org.dorbeza.feelingbetter.ui.generic.UIHelper.smallerCompInVBox;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.InitialUpdate;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.NVM;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.NVMC;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.ScrollablePanel;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.gjt.sp.jedit.gui.VariableGridLayout;

/**
 * Un formulaire permettant d'éditer une ligne dans la base.
 */
public class DBForm implements Iterable<DBForm.ColumnNVM<?>>, InitialUpdate {

	/**
	 * Read once when the class loads, defaulting to 5. It is used for the grid gaps and the group
	 * struts.
	 */
	public static final int FORM_GAP = Config.getInt(Config.C.formGap, 5);

	/**
	 * Associe une colonne, un nom et une valeur
	 * <p/>
	 * La description de la colonne est accessible via {@code getColumn()}.<br/>
	 * La récupération / modification de la valeur est gérée par
	 * {@code getValue()}/{@code setValue()}
	 * 
	 */
	public static class ColumnNVM<E> implements NVM<E> {

		protected Column column;
		protected NVM<E> comp = null;

		public ColumnNVM(Column c) {
			if (c == null) {
				throw new InternalError();
			}
			column = c;
		}

		public Column getColumn() {
			return column;
		}

		public NVM<E> getComp() {
			return comp;
		}

		public void setComp(NVM<E> comp) {
			this.comp = comp;
		}

		/**
		 * Accessors throw NullPointerException naming the column until setComp has been called.
		 */
		private void check() {
			if (comp == null) {
				throw new NullPointerException(column + ".comp");
			}
		}

		@Override
		public E getValue() {
			check();
			return comp.getValue();
		}

		@Override
		public void setValue(E o) {
			check();
			comp.setValue(o);
		}

		@Override
		public String getName() {
			check();
			return comp.getName();
		}

		@Override
		public void setName(String name) {
			check();
			comp.setName(name);
		}

		@Override
		public String toString() {
			return column.toString();
		}

		/**
		 * Equality is by identity. A Col equals this wrapper only when it is the very instance
		 * returned by column.getCol(), and another wrapper only when it holds the same Column
		 * object.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof Col) {
				if (column.getCol() == obj) {
					return true;
				} else {
					return false;
				}
			}
			if (!(obj instanceof ColumnNVM<?>)) {
				return false;
			}
			if (column == ((ColumnNVM<?>) obj).column) {
				return true;
			} else {
				return false;
			}
		}

	}

	/* Members: */

	/** Les données à afficher dans l'interface. */
	protected final List<Column> cols;
	protected final Map<Col, ColumnNVM<?>> map;

	/**
	 * {@link ColumnNVM}s à afficher dans l'interface.
	 */
	protected final List<ColumnNVM<?>> displayed;

	/**
	 * Le nom de ce formulaire
	 */
	private String name;

	protected JPanel lastPanel;

	/* Methods: */

	/**
	 * Constructeur.
	 * 
	 * @param name
	 *            Le nom du formulaire, utilisé à plusieurs endroits:
	 *            <ul>
	 *            <li>
	 *            comme titre possible lors de l'utilisation de 
	 *            {@link #getPanelWithBorder(String)}</li>
	 *            <li>
	 *            dans certains messages d'erreur (par exemple, quand un champ
	 *            obligatoire n'a pas été renseigné dans le formulaire)</li>
	 *            </ul>
	 * @param columns
	 *            Les {@link Column} à afficher dans l'interface graphique
	 */
	public DBForm(String name, Column[] columns) {
		this(name, Arrays.asList(columns));
	}

	public DBForm(String name, List<Column> columns) {
		if (columns == null) {
			throw new IllegalArgumentException();
		}
		// With duplicate Cols, map keeps only the last Column, yet every Column still appears in
		// displayed. Lookups by Col then land on the last wrapper.
		Map<Col, ColumnNVM<?>> mapMod = new HashMap<Col, DBForm.ColumnNVM<?>>(2 * columns.size());
		List<ColumnNVM<?>> displayedMod = new ArrayList<DBForm.ColumnNVM<?>>();

		for (Column c : columns) {
			ColumnNVM<?> columnNVM = new ColumnNVM<DBForm.ColumnNVM<?>>(c);
			mapMod.put(c.getCol(), columnNVM);
			displayedMod.add(columnNVM);
		}

		this.name = name;
		// These are unmodifiable views. Callers cannot add columns, and the list passed in, or the
		// array behind the Column[] constructor, must not change afterwards.
		this.cols = Collections.unmodifiableList(columns);
		this.map = Collections.unmodifiableMap(mapMod);
		this.displayed = Collections.unmodifiableList(displayedMod);
	}

	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * Associe le composant par défaut à cette colonne.
	 * 
	 * @param col
	 *            la colonne
	 * @return le {@link ComponentFactory.NVM} associé, ou {@code null} si la
	 *         colonne est inconnue
	 */
	@Deprecated
	public NVM<?> putDefault(Col col) {
		// col must belong to this form, since colToColumn returns null otherwise.
		return putImpl(col, colToColumn(col).getDefaultComponent());
	}

	/**
	 * Retourne le composant par défaut à utiliser
	 * 
	 * @param col
	 *            la colonne
	 * @return le {@link ComponentFactory.NVM} par défaut de la colonne
	 */
	public NVM<?> getDefault(Col col) {
		return colToColumn(col).getDefaultComponent();
	}

	/**
	 * Associe un composant par défaut à chaque {@link Col} qui n'en dispose pas
	 * déjà un.
	 */
	public void fillWithDefault() {
		for (Column c : cols) {
			Col col = c.getCol();
			// Only columns without a component are filled. A null default leaves the column empty,
			// and getValue or getName on its wrapper then throws NullPointerException.
			if (get(col) == null) {
				// col isn't defined yet, use the default
				NVM<?> defComp = c.getDefaultComponent();
				if (defComp != null) {
					put(col, defComp);
				} else {
					UIHelper.logger.logWarning("In " + getName() + "Form: Got null nvm for " + col, null);
				}
			}
		}
	}

	/**
	 * Associe le {@link NVM} donné à la colonne.
	 * 
	 * @param col
	 *            la colonne
	 * @param field
	 *            le champ à utiliser pour cette colonne
	 * @return le {@link NVM} donné
	 */
	public <T> NVM<T> put(Col col, NVM<T> field) {
		// The field is returned even when col is unknown; only the log shows the failure.
		if (putImpl(col, field) == null) {
			UIHelper.logger.logError("In " + getName() + "Form: Invalid Col " + col, null);
		}
		return field;
	}

	/**
	 * Associe le {@link NVM} donné à la colonne, en lui donnant le nom de la
	 * colonne.
	 * 
	 * @param col
	 *            la colonne
	 * @param field
	 *            le champ à utiliser pour cette colonne
	 * @return le {@link NVM} donné, ou {@code null} si la colonne est inconnue
	 */
	protected <T> NVM<T> putImpl(Col col, NVM<T> field) {
		if (field == null) {
			throw new InternalError();
		}
		// This cast is unchecked; the wrapper's type parameter is not verified against field.
		ColumnNVM<T> cc = (ColumnNVM<T>) map.get(col);
		if (cc == null) {
			return null;
		}
		// The field gets the user-friendly name, except for "id". There a foreign column passes
		// its foreign key name, and other columns leave the field's name unchanged.
		String userFriendly = col.getUserFriendly();
		if (!"id".equals(userFriendly)) {
			field.setName(userFriendly);
		} else if (cc.getColumn().isForeign()) {
			field.setName(cc.getColumn().getForeignKey());
		}

		// Replaces any component already set for this column.
		cc.setComp(field);

		return field;
	}

	/**
	 * Retourne le {@link NVM} associé à la colonne donnée
	 * 
	 * @param c
	 *            colonne
	 * @return Comp associé à c
	 */
	public NVM<?> get(Column c) {
		return get(c.getCol());
	}

	/**
	 * Retourne {@code get(col).getValue()}, ou {@code null} si la colonne n'a
	 * pas de composant.
	 * 
	 * @param col
	 *            la colonne
	 * @return la valeur
	 */
	public Object getValue(Col col) {
		return get(col) == null ? null : get(col).getValue();
	}

	public <T> void setValue(Col col, T value) {
		NVM<T> field = (NVM<T>) get(col);
		// A column that is unknown or has no component drops the value with a logged error.
		if (field == null) {
			UIHelper.logger.logError(
			        "In " + getName() + "Form: No field column " + col
			                + ", value lost: " + value, null);
		} else {
			field.setValue(value);
		}
	}

	/**
	 * Returns the component associated to the parametrised {@link Col}.
	 * 
	 * @param col
	 *            colonne
	 * @return Comp associé à col
	 */
	public NVM<?> get(Col col) {
		return map.get(col) == null ? null : map.get(col).getComp();
	}

	/**
	 * Converts the given {@link Col} to a {@link Column}, looking through all
	 * the available {@link Column}s.
	 * 
	 * @param col
	 * @return the corresponding column, or {@code null} if not found
	 */
	public Column colToColumn(Col col) {
		ColumnNVM<?> cc = map.get(col);
		return (cc == null) ? null : cc.getColumn();
	}

	/**
	 * Converts the given column name to a {@link Column}, looking through all
	 * the available {@link Column}s.
	 * 
	 * @param colName
	 * @return the corresponding column, or {@code null} if not found
	 */
	protected Column nameToColumn(String colName) {
		for (Column c : cols) {
			if (c.getName().equals(colName)) {
				return c;
			}
		}
		return null;
	}

	public JComponent getPanelWithBorder(String title) {
		JComponent res = getPanel();
		// A null title falls back to the form name.
		res.setBorder(new TitledBorder(title != null ? title : getName()));
		return res;
	}

	/**
	 * Génère un panel où chaque colonne du formulaire (les {@link Column}
	 * recherchées) apparaît sur une ligne, avec son nom (getName()) et son
	 * composant associé.
	 * 
	 * @param customizedInterfaces
	 *            un tableau de {@link CustomizedInterface}, définissant les
	 *            modifications à apporter à l'interface: se référer à la classe
	 *            {@link CustomizedInterface} (javadoc) pour plus de détails.
	 *            Laisser vide pour utilisation sans customisation
	 * @return le panneau avec tous les champs associés
	 */
	public JComponent getPanel(CustomizedInterface... customizedInterfaces) {
		// Two grid columns: each row is one label plus one component, so every branch that fills
		// the panel adds exactly two children per row. Each call builds a new panel and replaces
		// lastPanel.
		lastPanel = new ScrollablePanel(new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS, 2, FORM_GAP, FORM_GAP));
		((ScrollablePanel) lastPanel).setNoHorizontalScroll(true);
		HashSet<JComponent> alreadyDisplayed = new HashSet<JComponent>();
		if (customizedInterfaces.length > 0) {
			addToPanel(lastPanel, alreadyDisplayed, customizedInterfaces);
		} else {
			addToPanel(lastPanel, alreadyDisplayed);
		}

		lastPanel.setOpaque(false);
		return lastPanel;
	}

	protected JComponent addToPanel(JComponent p, Set<JComponent> alreadyDisplayed,
	        CustomizedInterface... customizedInterfaces) {

		for (int i = 0; i < displayed.size(); i++) {
			ColumnNVM<?> cnvm = displayed.get(i);
			Col col = cnvm.getColumn().getCol();

			// Every member of a group reaches this call, but the group lays itself out only on the
			// first one.
			CustomizedInterface group = getGroup(col, customizedInterfaces);
			if (group != null) {
				group.addToPanel(p, alreadyDisplayed);
			} else {
				JComponent comp = getView(col);
				// Set.add returns false when the component is already placed, so a component
				// shared by several columns gets one row.
				if (comp != null && alreadyDisplayed.add(comp)) {
					p.add(embedComp(new JLabel(cnvm.getName())));
					// Unlike the plain addToPanel, this one also adds ChoicePanels unwrapped.
					if (!(comp instanceof JTable) && !(get(col) instanceof ChoicePanel)) {
						// We fit the comps to their label
						p.add(embedComp(comp));
					} else {
						// but we don't for tables and ChoicePanels
						p.add(comp);
					}
				}
			}

		}
		return p;
	}

	/**
	 * Determine if given col is a {@link CustomizedInterface} member.
	 * 
	 * @param col
	 *            the {@link Col} to check
	 * @param customizedInterfaces
	 *            the array of {@link CustomizedInterface} to check {@code col}
	 *            against
	 * @return the {@link CustomizedInterface} {@code col} belongs to, or
	 *         {@code null} if {@code col} doesn't belong to any of them
	 */
	protected static CustomizedInterface getGroup(Col col, CustomizedInterface... customizedInterfaces) {
		// When several interfaces contain col, the first one wins.
		for (CustomizedInterface ci : customizedInterfaces) {
			if (ci.contains(col)) {
				return ci;
			}
		}
		return null;
	}

	/**
	 * Ajoute au panneau, pour chaque colonne affichée, son nom et son
	 * composant.
	 * 
	 * @param p
	 *            le JPanel où sera ajoute toutes les colonnes de cette table
	 * @param alreadyDisplayed
	 *            les composants déjà affichés (pour pas les rajouter si doublon)
	 * @return le même panneau parametrise avec les champs additionnels
	 */
	protected JComponent addToPanel(JComponent p, Set<JComponent> alreadyDisplayed) {
		for (int i = 0; i < displayed.size(); i++) {
			ColumnNVM<?> cnvm = displayed.get(i);
			JComponent comp = getView(cnvm.getColumn().getCol());
			if (comp != null && alreadyDisplayed.add(comp)) {

				p.add(embedComp(new JLabel(cnvm.getName())));
				if (comp instanceof JTable) {
					p.add(comp);
				} else {
					// We fit the comps to their label
					p.add(embedComp(comp));
				}

			}
		}
		return p;
	}

	public JComponent getView(Col c) {
		NVM<?> nvm = get(c);
		// A ViewProvider's view is preferred even when the NVM is also a JComponent.
		if (nvm instanceof ViewProvider) {
			return ((ViewProvider) nvm).getView();
		}
		if (nvm instanceof JComponent) {
			return (JComponent) nvm;
		}
		return null;
	}

	public NVM<?>[] toArray() {
		// The array holds the ColumnNVM wrappers, not the components. Its runtime type is
		// ColumnNVM[], so storing any other NVM in it throws ArrayStoreException.
		return displayed.toArray(new ColumnNVM<?>[0]);
	}

	@Override
	public Iterator<ColumnNVM<?>> iterator() {
		// displayed is unmodifiable, so remove() on this iterator throws
		// UnsupportedOperationException.
		return displayed.iterator();
	}

	public List<Object> userValues() {
		List<Object> res = new ArrayList<Object>(cols.size());
		for (Column c : cols) {
			// Values follow the order of cols and cover only user-input columns. A column with no
			// component contributes null.
			if (c.isUserInput()) {
				res.add(getValue(c.getCol()));
			}
		}
		return res;
	}

	public void setValuesFrom(AutoGenIF row) {
		for (Column c : row.getColumns()) {
			Col col = c.getCol();
			// Columns of the row without a component here are skipped. A failing setValue is
			// logged and the loop goes on with the next column.
			if (get(col) != null) {
				Object value = row.get(col);
				try {
					setValue(col, value);
				} catch (RuntimeException e) {
					UIHelper.logger.logError(
							new StringBuilder("In ").append(getName())
									.append("Form: Couldn't set ").append(col)
									.append(" to ").append(value).toString(),
							e);
				}
			}
		}
	}

	/**
	 * checkPri has three meanings. TRUE also requires primary columns, FALSE skips primary columns
	 * entirely, and null treats them like any other column, so only mandatory user-input columns
	 * are required. The loop stops at the first empty field, warns the user and returns false;
	 * true means no dialog was shown.
	 */
	public boolean isComplete(Boolean checkPri) {
		String fieldName = null;
		String msg = null;
		for (ColumnNVM<?> field : displayed) {
			Column column = field.getColumn();
			// A column with no component is only logged and never counts as missing. A field whose
			// name is null is never reported.
			if (!(column.isPrimary() && checkPri != null && !checkPri)
					&& ((column.isPrimary() && checkPri != null && checkPri) || (column.isMandatory() && column.isUserInput()))) {
				if (field.getComp() == null) {
					UIHelper.logger.logWarning("In " + getName() + "Form: " + field + " has no fields ", null);
				} else if (field.getName() != null && field.getValue() == null) {
					fieldName = field.getName();
					break;
				}
			}
		}
		if (fieldName != null) {
			msg = "Veuillez remplir le champ '" + fieldName + "'.";
		}
		if (msg != null) {
			// lastPanel is the panel from the latest getPanel call, or null before any. In that
			// case JOptionPane falls back to its default frame.
			JOptionPane.showMessageDialog(lastPanel, msg, getName() + " : Données obligatoires manquantes",
					JOptionPane.WARNING_MESSAGE);
		}
		if (msg == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when the form has no columns.
	 */
	protected List<Col> getPrimaryColumns() {
		// The first column is taken as the primary column
		return Arrays.asList(cols.get(0).getCol());
	}

	@Override
	public void initialUpdate() {
		// A column left without a component, e.g. by fillWithDefault, is only reported.
		for (Column c : cols) {
			NVM<?> v = get(c.getCol());
			if (v instanceof InitialUpdate) {
				UIHelper.logger.log("In " + getName() + "Form: Initial update of " + v.getName());
				((InitialUpdate) v).initialUpdate();
			} else {
				System.out.println("In " + getName() + "Form: No init for " + UIHelper.getClassName(v));
			}
		}
	}

	public void addValueChangedListener(Col col, PropertyChangeListener l) {
		// Only NVMC components can report changes, through their "value" property.
		if (get(col) instanceof NVMC<?>) {
			((NVMC<?>) get(col)).addPropertyChangeListener("value", l);
		} else {
			UIHelper.logger.logError(
					String.format("In %sForm: Cannot notify changes on Col.%s, %s", getName(), col,
							UIHelper.getClassName(get(col))), null);
		}
	}

	public String toString() {
		return debugString();
	}

	public String debugString() {
		StringBuilder sb = new StringBuilder();
		// %12.12s pads or cuts the name to exactly 12 characters, e.g. "Client" becomes six spaces
		// plus "Client". The row formats do the same so the columns line up.
		sb.append(String.format(" ____________________%12.12s__________________\n", getName()));
		for (ColumnNVM<?> cnvm : this) {
			Col col = cnvm.getColumn().getCol();
			sb.append(String.format("| %11.11s : %20.20s / %11.11s |\n", col, UIHelper.getClassName(get(col)),
					getValue(col)));
		}
		sb.append(" ___________________________________________________\n");

		return sb.toString();
	}
	/*-----------------*
	 *  Inner classes  *
	 *-----------------*/

	/**
	 * Object to specify custom group of columns.
	 * A {@link CustomizedInterface} will allow for the creation of "custom
	 * HBox", each of which contains columns that are NOT on the same row as the
	 * other columns of the form. It makes it possible to have several specified
	 * columns on the same row next to its label.<br/>
	 * <b>Grouped</b> columns can be split by custom Strings.
	 * 
	 */
	public class CustomizedInterface {

		List<Col> group;
		List<String> customStrings;
		JComponent generatedComp;

		/**
		 * Creates a new {@link CustomizedInterface}.<br/>
		 * With this constructor, the {@link #addToPanel} method will display
		 * the given fields on the same row, without label; with the
		 * {@link DBForm#FORM_GAP} as the gap value between each field.
		 * 
		 * @param cols
		 *            the group of {@link Col}.
		 */
		public CustomizedInterface(Col... cols) {
			this.group = Arrays.asList(cols);
			this.customStrings = Arrays.asList(new String[] {});
		}

		/**
		 * Creates a new {@link CustomizedInterface}.<br/>
		 * With this constructor, the {@link #addToPanel} method will display
		 * the given fields on the same row, separated by the
		 * {@link String strings} from the {@code customStrings} list; with the
		 * {@link DBForm#FORM_GAP} as the gap value between each field.<br/>
		 * To avoid String displaying, use {@code ""} as the corresponding value
		 * in {@code customStrings}.<br/>
		 * The first element of the list is displayed as the label of the
		 * group, the following ones before each column of the group.<br/>
		 * Note: if the customStrings list is smaller than the group list, the
		 * remainder of the group list will be displayed without any string
		 * between them.
		 * 
		 * @param customStrings
		 *            the parts to put between each col of the group. See above
		 *            for strict behaviour.
		 * @param cols
		 *            the group of {@link Col}.
		 */
		public CustomizedInterface(List<String> customStrings, Col... cols) {
			this.group = Arrays.asList(cols);
			this.customStrings = customStrings;
		}

		public boolean contains(Col col) {
			return this.group.contains(col);
		}

		public JComponent addToPanel(JComponent p, Set<JComponent> alreadyDisplayed) {
			// generatedComp is kept after the first layout, so an instance fills only one panel. A
			// later getPanel with the same instance adds nothing for its group.
			if (this.generatedComp != null) {
				return p;
			}

			// customStrings[0] labels the row and customStrings[i] goes before the i-th column.
			// E.g. ["Tel", "", "ext"] with cols A, B gives the label "Tel", A with no prefix, then
			// " ext " before B. Empty strings and missing entries add no text.
			p.add(embedComp(new JLabel(customStrings.size() == 0 ? "" : customStrings.get(0))));
			generatedComp = Box.createHorizontalBox();
			int i = 1;
			for (Col col : group) {
				JComponent comp = getView(col);
				if (customStrings.size() > i && customStrings.get(i).length() > 0) {
					generatedComp.add(new JLabel(" " + customStrings.get(i) + " "));
				}
				generatedComp.add(smallerCompInVBox(comp));
				generatedComp.add(Box.createHorizontalStrut(FORM_GAP));
				i++;
			}
			generatedComp.add(Box.createHorizontalGlue());
			p.add(generatedComp);
			// Only the box is recorded, not the member components.
			alreadyDisplayed.add(generatedComp);

			return p;
		}
	}

}
