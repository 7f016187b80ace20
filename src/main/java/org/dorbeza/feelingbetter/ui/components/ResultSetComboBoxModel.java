/*
 * Serves the rows of a JDBC `ResultSet` as a Swing combo box model, optionally led by a "none"
 * entry. The inner `ResultSetOrNone` holds the result set and its cached length, and maps list
 * indexes to cursor positions shifted by one when the none entry is present. `resultSetToPair`
 * turns each row into a pooled `KeyValuePair`: the key is read from `idKeyCol`, and the text comes
 * from the subclass's `currentRowToString`. The selection is stored apart from the rows. Swapping
 * the result set fires a contents change over the larger of the old and new sizes, and
 * `isStructureChange` reports true during that call.
 */
package org.dorbeza.feelingbetter.ui.components;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.model.ArrayObjectPool;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.generic.KeyValuePair;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * 
 * Honestly, <i>AbstractListModel</i> is broken... Use super. methods, not the model refs
 * 
 */
@SuppressWarnings("serial")
public abstract class ResultSetComboBoxModel extends AbstractListModel<KeyValuePair<String>> implements ComboBoxModel<KeyValuePair<String>> {
	/**
	 * The holder that every size, element and name call delegates to.
	 */
	protected final ResultSetOrNone rson;
	/**
	 * Zero-based id column; 1 is added when it is read through JDBC.
	 */
	protected int idKeyCol;

	// Cursors and ResultSets are a big mess! This workaround seems to do its job somehow
	// in this particular case, belive me...
	protected class ResultSetOrNone {
		private static final String NONE_TEXT = "--- Aucun ---";
		private static final int NONE_IDX = 0;

		/**
		 * Key is null; its text can be changed by `setNullText`.
		 */
		protected final KeyValuePair<String> NONE = new KeyValuePair<String>(null, NONE_TEXT);
		protected final boolean hasNone;
		protected ResultSet rset;
		protected int length;

		public ResultSetOrNone(ResultSet rset, boolean hasNone) {
			this.hasNone = hasNone;
			setResultSet(rset);
		}

		public KeyValuePair<String> nul() {
			return hasNone ? NONE : null;
		}

		/**
		 * Returns true only when the new set is installed; on an `SQLException` the old set and
		 * length stay. Length is the last row number plus the shift, so 5 rows with a none entry
		 * give 6, and null gives 1 or 0. `last` and `absolute` need a scrollable result set.
		 */
		public boolean setResultSet(ResultSet newRs) {
			int newLength;
			if (newRs != null) {
				try {
					if (newRs.equals(rson))
						return false;
					newRs.last();
					newLength = newRs.getRow() + getShift();
					// the statement that gave it can then serve again
					if (rset != null && rset != newRs) rset.close();
				} catch (SQLException e) {
					DatabaseHelper.get().decodeError(e);
					UIHelper.logger.logError("In " + getName() + ": ", e);
					return false;
				}
			} else {
				newLength = 0 + getShift();
			}

			length = newLength;
			rset = newRs;
			return true;
		}

		protected int getShift() {
			return hasNone ? 1 : 0;
		}

		public KeyValuePair<String> getElementAt(int index) throws SQLException {
			if (hasNone && index == NONE_IDX)
				return NONE;
			// With a none entry, index 3 goes to cursor row 3; without one, index 3 goes to cursor
			// row 4.
			rset.absolute(1 + index - getShift());
			return resultSetToPair(rset);
		}

		public <E extends AutoGenIF> E getObjectAt(int row, ObjectPool.Factory<E> f) {
			try {
				if (hasNone && row == NONE_IDX)
					return f.create(null);
				// Called only to move the cursor onto the row that `f.create` then reads.
				getElementAt(row);
				return f.create(rset);
			} catch (NullPointerException e) {
				UIHelper.logger.logError("In " + getName() + ": Bad resultSet for " + row + " : " + DatabaseHelper.rsRowToString(rset), e);
				return null;
			} catch (SQLException e) {
				UIHelper.logger.logError("In " + getName() + ": Creating " + UIHelper.getClassName(f) + " for " + row + " : " + DatabaseHelper.rsRowToString(rset), e);
				return null;
			}
		}

		public String getName() {
			String name;
			try {
				// The name is the first column's table name plus "Combo", or null when there are
				// no columns.
				if (rset == null || rset.getMetaData().getColumnCount() == 0)
					name = null;
				else
					name = rset.getMetaData().getTableName(1) + "Combo";
			} catch (SQLException e) {
				UIHelper.logger.logError("", e);
				name = null;
			}
			return name;
		}

		public int getSize() {
			return length;
		}

		public void setNullText(String nullText) {
			NONE.value = nullText;
			// Fires an event only when the none entry is actually shown in a non-empty list.
			if (hasNone && length > 0)
				fireContentsChanged(ResultSetComboBoxModel.this, NONE_IDX, NONE_IDX);
		}
	}

	@Override
	protected void fireContentsChanged(Object source, int index0, int index1) {
		super.fireContentsChanged(source, index0, index1);
	}

	private boolean selectionChange = true;

	/**
	 * Use to cancel delegation from the underlying ResultSet changes to the ComboBoxModel interface,
	 * which is not concerned by these
	 */
	public boolean isStructureChange() {
		return !selectionChange;
	}

	public ResultSetComboBoxModel(ResultSet rset, boolean hasNone) {
		this(rset, hasNone, 0);
	}

	public ResultSetComboBoxModel(ResultSet rset, boolean hasNone, int idColumn) {
		this.idKeyCol = idColumn;
		this.rson = new ResultSetOrNone(rset, hasNone);
		setResultSet(rset);
	}

	protected abstract String currentRowToString(ResultSet rset) throws SQLException;

	protected void fireResulSetChanged(int oldLength) {
		selectionChange = false;
		// The range covers the larger size, so shrinking from 8 entries to 3 fires 0..8.
		if (getSize() < oldLength)
			fireContentsChanged(this, 0, oldLength);
		else
			fireContentsChanged(this, 0, getSize());
		selectionChange = true;
	}

	/**
	 * Builds pairs from the arguments (Integer id, String text), in the order that
	 * `resultSetToPair` passes them.
	 */
	private ArrayObjectPool<KeyValuePair<String>> pool = new ArrayObjectPool<KeyValuePair<String>>(new ArrayObjectPool.Factory<KeyValuePair<String>>() {
		@Override
		public KeyValuePair<String> create(Object... args) {
			return new KeyValuePair<String>((Integer) args[0], (String) args[1]);
		}
	});

	protected KeyValuePair<String> resultSetToPair(ResultSet rset) throws SQLException {
		// JDBC `getInt` gives 0 for an SQL NULL id.
		return pool.get(rset.getInt(idKeyCol + 1), currentRowToString(rset));
	}

	/*
	 * Non-redundant implementation
	 */

	public void setResultSet(ResultSet newRs) {
		int oldLength = getSize();
		if (rson.setResultSet(newRs))
			fireResulSetChanged(oldLength);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSelectedItem(Object o) {
		// Selecting an equal item again fires nothing. A value that `UIHelper.emptyToNull` maps to
		// null selects the none entry, or null without one. A pair with String text is kept as it
		// is; anything else is wrapped with a null key and its `toString` text.
		if (!UIHelper.eq(o, selectedObject)) {
			if (UIHelper.emptyToNull(o) == null)
				selectedObject = rson.nul();
			else if ((o instanceof KeyValuePair) && ((KeyValuePair<?>) o).value instanceof String)
				selectedObject = (KeyValuePair<String>) o;
			else
				selectedObject = new KeyValuePair<String>(null, o.toString());
			UIHelper.logger.log("In " + getName() + ": Selected : '" + o + "'|" + (o == null ? null : o.getClass().getName()));
			// The -1..-1 range marks a selection change, not a change to any row.
			fireContentsChanged(this, -1, -1);
		} else
			System.out.println("RSCBM: In " + getName() + ": Ignored double selection of : " + selectedObject);
	}

	private KeyValuePair<String> selectedObject;

	@Override
	public KeyValuePair<String> getSelectedItem() {
		return selectedObject;
	}

	@Override
	public int getSize() {
		return rson.getSize();
	}

	@Override
	public KeyValuePair<String> getElementAt(int index) {
		// Out-of-range indexes return null before the cursor is moved.
		if (index < 0 || index >= getSize())
			return null;
		try {
			return rson.getElementAt(index);
		} catch (SQLException e) {
			UIHelper.logger.logError("In " + getName(), e);
			return null;
		}
	}

	public <E extends AutoGenIF> E getObjectAt(int index, ObjectPool.Factory<E> f) {
		return rson.getObjectAt(index, f);
	}

	public String getName() {
		return rson.getName();
	}

	public void setNullText(String nullText) {
		rson.setNullText(nullText);
	}
}
