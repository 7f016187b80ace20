package org.dorbeza.feelingbetter.ui.components;

import com.mysql.jdbc.NotUpdatable;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Table model wrapping a ResultSet, with an insertion row.
 * Also adds the isCellEditable override to allow smarter behaviours than simply based on resultset.getConcurrency
 */
public class AdvancedResultSetTableModel extends AbstractTableModel implements Closeable {

	protected static final boolean FILL_ALL_FIELDS = true;

	/** result set we are wrapping */
	protected ResultSet rs;

	/** number of rows of the result set */
	protected int rowCount = 0;

	/** names of columns from metadata of the result set */
	protected Vector<String> columnHeaders = new Vector<String>(0);

	// insert row
	/** Determines whether the insert row is shown */
	protected boolean insert = false;

	/** Storage to for new row to be inserted */
	protected InsertRow insertRow= new InsertRow();

	/** Whether the last modification succeeded */
	protected boolean upToDate= true;

	/** Contains column ids of fields that are not editable */
	protected List<Integer> nonEditColumns = new ArrayList<Integer>();
	
	/** Contains line and column coordinates of errors, to avoid flooding the screen... Objects may be:
	 * -Integer which refers to line*nbLines+column
	 * -String : line and column */
	List<Object> errors= new ArrayList<Object>();

	public AdvancedResultSetTableModel() {
	}

	/**
	 * @param rset The resultSet to wrap.
	 */
	public AdvancedResultSetTableModel(ResultSet rset) throws SQLException {
		this.setResultSet(rset);
	}

	/**
	 * Wraps the given ResultSet (closing the previous one),
	 * and updates the metadata and the model...
	 */
	public void setResultSet(ResultSet rset)
			throws SQLException {
		if (rs != null) {
			// Passing the same result set again does nothing: it is neither closed nor reported to
			// listeners.
			if (rs.equals(rset))
				return;
			rs.close();
		}
		// Read before rs is replaced, so it still counts the insert row if one is shown.
		int oldRowCount = this.getRowCount();
		// The new rows replace the insert row too.
		insert = false;

		this.rs = rset;
		if (rs==null) {
			rowCount = 0;
			columnHeaders = new Vector<String>(0);
			return;
		}
		
		if (!isUpdatable())
			UIHelper.logger.log("Cannot update table, will fallback to updateRow().");
		if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY)
			UIHelper.logger.logError("Cannot scroll table ! Imminent failure", null);
		// The row count comes from jumping to the last row, which needs a scrollable result set;
		// on a forward-only one this call throws.
		rs.last();
		rowCount = rs.getRow();
		rs.beforeFirst();

		// create headers
		ResultSetMetaData rsmd = rset.getMetaData();
		int count = rsmd.getColumnCount();
		Vector<String> newColumnHeaders = new Vector<String>(count);
		for(int i = 1;i<=count; i++) {
			newColumnHeaders.addElement(rsmd.getColumnLabel(i));
		}

		// now, did the headers change?
		if (newColumnHeaders.equals(columnHeaders)) {
			// no? then just say the rows have changed.
			if (oldRowCount == this.getRowCount()) {
				if (oldRowCount != 0) {
					System.err.format(
							"AdvRSTableModel.setResultSet: fireTableRowsUpdated(%d, %d)\n",
							0, this.getRowCount() - 1);
					this.fireTableRowsUpdated(0, this.getRowCount() - 1);
				}
			} else {
				this.fireTableDataChanged();
			}
		} else {
			columnHeaders = newColumnHeaders;
			// yes?  then fire the big table changed event!
			this.fireTableStructureChanged();
		}
	}

	/** Get the result set being shown. */
	public ResultSet getResultSet() {
		return rs;
	}

	/** Get the name of the table being manipulated. */
	public String getName() {
		try {
			if (rs == null || rs.getMetaData().getColumnCount() <= 0)
				return null;
			else
				return rs.getMetaData().getTableName(1);
		} catch (SQLException e) {
			UIHelper.logger.logError("Could not get metadata", e);
			DatabaseHelper.get().decodeError(e);
			return null;
		}
		
	}

	@Override
	public Class<?> getColumnClass(int c) {
		// The column class is taken from the first row's value, so a null there or an empty table
		// gives Object.
		if (rowCount == 0)
			return Object.class;
		Object o = getValueAt(0, c);
		return o == null ? Object.class : o.getClass();
	}

	@Override
	public int getColumnCount() {
		return columnHeaders.size();
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	/** Memorize the column id of a non editable column. Will apply to new rows only */
	public void setNonEditColumns(int col) {
		nonEditColumns.add(col);
	}
	@Override
	public boolean isCellEditable(int row, int column) {
		boolean res;
		// Editability applies to every row, including the insert row, and otherwise depends on the
		// result set's concurrency.
		if (nonEditColumns.contains(column))
			res = false;
		else
			res = isUpdatable();
		return res;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return getValueAtImpl(row, Integer.valueOf(column));
	}
	public Object getValueAt(int row, Col column) {
		return getValueAtImpl(row, column);
	}

	/** Wrapper to read the value from a <code>column</code> named column, or of the column id <code>column</code>, on
	 * line n°<code>row</code>.
	 * @param row Indices of rows start at zero
	 * @param column Indices of cols start at zero. */
	private Object getValueAtImpl(int row, Object column) {
		// Out-of-range rows return null instead of throwing.
		if (row < 0 || row >= rowCount)
			return null;

		// The insert row lives only in memory; lookups by Col on it return null.
		if (isInsertRow(row))
			return (column instanceof Integer) ? insertRow.get((Integer) column) : null;
		else
			try {
				// JDBC rows and columns count from 1, the model counts from 0.
				rs.absolute(row + 1);
				if (column instanceof Integer)
					return rs.getObject(((Integer) column).intValue() + 1);
				else
					return ((Col) column).get(rs, Object.class);
			} catch (SQLException e) {
				// The connection had to be reopened: retry the last action.
				if (DatabaseHelper.get().decodeError(e).type == DatabaseHelper.ExcType.RECONNECT_WAS_NEEDED)
					return getValueAtImpl(row, column);

				// Each failing cell is logged once, keyed for example as 2*10+3 = 23 for row 2,
				// column 3 with 10 rows. The list is never cleared here.
				Object errCode = (column instanceof Integer) ? Integer.valueOf(row*rowCount+((Integer) column).intValue()) : row+" "+column;
				if (!errors.contains(errCode)) {
					errors.add(errCode);
					String msg = "Getting "+getName()+" row value ("+row+"[/"+(rowCount-1)+"],"+column+") from rs: "+DatabaseHelper.rsRowToString(rs);
					if (e instanceof NotUpdatable) {
						msg = "Not updatable! "+msg;
						UIHelper.logger.logError(msg, null);
					} else
						UIHelper.logger.logError(msg, e);
				}
				return null;
			}
	}


	@Override
	public void setValueAt(Object aValue, int row, int column) {

		boolean success = false;

		try {
			// The insert row is buffered until every required field is set, then inserted. An
			// updatable result set is written in place and committed. Otherwise updateRowImpl
			// decides, and it returns false here.
			if (isInsertRow(row)) {
				success = insertRow.set(column, aValue, rs);
				if (success)
					validateInsert();
			} else if (isUpdatable()) {
				rs.absolute(row + 1);
				rs.updateObject(column + 1, aValue);
				rs.updateRow();
				DatabaseHelper.get().commit();
				success = true;
			} else {
				success = updateRowImpl(aValue, row, column);
			}
			UIHelper.logger.logWarning("Modified "+(success ? "successfully" : "")+" row "+row+", col "+column, null);
		} catch (SQLException e) {
			UIHelper.logger.logError("Setting row "+row+", col"+column+".", e);
			DatabaseHelper.Exc res= DatabaseHelper.get().decodeError(e);
			int idx = -1;
			switch (res.type) {
			// The whole call is retried, and the return skips the refresh below, which the retried
			// call does itself.
			case RECONNECT_WAS_NEEDED: setValueAt(aValue, row, column); return;
			case NOT_NULL :
			case FOREIGN_KEY:
			case CONSTRAINT:
				// The column name reported by the error is mapped to a model index; with no name
				// there is no index.
				if (res.val == null)
					idx= -1;
				else
					for (int i=0; i < getColumnCount() && idx < 0; i++)
						try {
							if (res.val.equals(rs.getMetaData().getColumnName(i+1)))
								idx= i;
						} catch (SQLException e1) {UIHelper.logger.logError("Ignore Internal", e1);}
				// On the insert row the offending field is reset to UNSET, so the insert is
				// attempted again only after it is refilled.
				if (idx >= 0 && isInsertRow(row))
					// No need to display errors for our insertion forms...
					insertRow.unset(idx);
				else {
					Dialogs.notNull(null, res.val);
				}
				break;
			default:
				break;
			}
			success= false;
		}
		upToDate= success;
		// Refresh view as if new row
		if (success)
			rowInserted(row);
		System.out.println("Put "+aValue+" in row "+row+", col "+column+", got "+this.getValueAt(row, column));
		// Fired on failure too, so the view rereads the unchanged cell.
		fireTableCellUpdated(row,column);

	}

	protected void rowInserted(int row) {
	}
	
	protected void rowUpdated(int row) {
	}
	
	@Override
	public String getColumnName(int column) {
		return columnHeaders.elementAt(column);
	}

	public void addRow() {
		// Only one insert row at a time; further calls are ignored until it is validated or
		// cancelled.
		if (!insert) {
			insert = true;
			insertRow.init(this.getColumnCount(), nonEditColumns);
			rowCount++;
			fireTableRowsInserted(rowCount - 1, rowCount - 1);
		}
	}
	
	protected boolean isInsertRow(int row) {
		// The insert row is always the last index.
		if (row == rowCount-1 && insert)
			return true;
		return false;
	}
	
	protected void validateInsert() {
		// The row keeps its index and count; reads for it now go to the result set.
		insert = false;
		this.fireTableRowsUpdated(rowCount - 1, rowCount - 1);
	}
	
	protected void cancelInsert() {
		insert = false;
		rowCount--;
		// The removed insert row was the last one, now at index rowCount
		this.fireTableRowsDeleted(rowCount, rowCount);
	}
	
	public boolean removeInsertRow(int row) {
		if (isInsertRow(row)) {
			cancelInsert();
			return true;
		}
		return false;
	}
	
	/** Whether the result set is CONCUR_UPDATABLE */
	protected boolean isUpdatable() {
		try {
			if (rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE)
				return true;
			return false;
		} catch (SQLException e) {
			UIHelper.logger.logError("Not updatable?", e);
			return false;
		}
	}
	
	protected boolean updateRowImpl(Object aValue, int row, int column) {
		return false;
	}
	
	@Override
	public void close() {
		try {
			setResultSet(null);	// closes the result set
		} catch (SQLException e) {
			UIHelper.logger.logError("Ignored error on release", e);
		}
	}
	
	
	protected static class InsertRow {
		/** Special value to define whether the field was set or not */
		protected static final Object UNSET = "__UNSET__";
		
		/** The set of values of the insertion row */
		protected Object[] values;
		
		/** Suppose that there is only one column which is not handled Manually,
		 * generated by a sequence for instance */
		protected int idColumn = 0;
		
		/** Id of fields that are created and cannot be edited. Can only be set when the model is created
		 * so that it does not change before initializing the Insert Row */
		protected List<Integer> nonEditColumns;
		
		/** Create a tuple of <code>length</code> values, all UNSET. */
		public void init(int length, List<Integer> nonEditCols) {
			// Do not reallocate if same size
			if (values == null || values.length != length)
				values = new Object[length];
			for (int i=0; i < values.length ; i++)
				values[i]= UNSET;
			// The model's list itself is kept, so later setNonEditColumns calls also change what
			// filled() requires.
			nonEditColumns = nonEditCols;
		}
		/**
		 * Only store the value of the object which will be modified. Empty values are stored as null.
		 * Calls doUpdate if all the fields could be stored.
		 */
		public boolean set(int index, Object o, ResultSet rset) throws SQLException {
			values[index] = UIHelper.emptyToNull(o);
			// The insert is attempted on every set once all required fields hold a value; null
			// counts as set, only UNSET does not.
			return this.filled() ? doUpdate(rset) : false;
		}
		
		/** Unset a value so that the insert is not done */
		public void unset(int index) {
			values[index]= UNSET;
		}
		public boolean isSet(int index) {
			return !UNSET.equals(values[index]);
		}
		/** Get value that was stored, returns null if it was never set */
		public Object get(int index) {
			return UNSET.equals(values[index]) ? null : values[index];
		}
		
		/** Insert all fields of the row, return true if successful */
		public boolean doUpdate(ResultSet rs) throws SQLException {
			try {
				// Unset fields such as the id column are not written, leaving their value to the
				// database.
				rs.moveToInsertRow();
				for (int i=0; i < values.length; i++)
					if (isSet(i))
						rs.updateObject(i+1, values[i]);
				rs.insertRow();
				DatabaseHelper.get().commit();
				UIHelper.logger.log("Update commit successful : "+Arrays.toString(values));
				return true;
			} catch (SQLException e) {
				DatabaseHelper.Exc res= DatabaseHelper.get().decodeError(e);
				// Constraint errors are not logged here; every error is rethrown for setValueAt to
				// handle.
				if (res.type != DatabaseHelper.ExcType.CONSTRAINT)
					UIHelper.logger.logError("Row not inserted "+Arrays.toString(values)+", propagating error", null);
				throw e;
			}
		}
		
		/** Check that all the values were set except the ID column and the non editable columns */
		protected boolean filled() {
			int n= values.length;
			for (int i=0; i < n; i++)
				if (i != idColumn && !nonEditColumns.contains(i) && values[i] == UNSET) {
					UIHelper.logger.logWarning("Row index not filled "+i+"|", null);
					return false;
				}
			return true;
		}
	} // End class InsertRow
}
