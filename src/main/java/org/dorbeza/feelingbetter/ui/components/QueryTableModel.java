/*
 * Shows the rows of a select query in a table model and keeps them in step with the database
 * tables the query depends on. A query is sent through its `SelectParams`, and `consume` installs
 * the `ResultSet` it returns. The model registers as a listener on the affected tables only while
 * it holds a result set, so any change to those tables runs the query again. `deleteRow` first
 * tries to delete through an updatable result set and otherwise deletes by the id column with a
 * delete query. `ignoreUpdates` stops the model from re-running its query when it is reacting to
 * its own notifications to those tables.
 */
package org.dorbeza.feelingbetter.ui.components;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Don't update by yourself. It will mess id the table used to delete rows, which is otherwise linked to the
 * rs
 * 
 */
public class QueryTableModel extends AdvancedResultSetTableModel implements TableView.QueryTableListener, ComponentFactory.InitialUpdate, QueryConsumer.SelectConsumer {

	/**
	 * The select currently in use; while it is null, `updateImpl` and `initialUpdate` submit
	 * nothing.
	 */
	protected QueryParams.SelectParams selectQP;
	/**
	 * Never null once constructed (a null argument becomes an empty array); the first element
	 * serves as the main table.
	 */
	protected TableView[] affected;

	public QueryTableModel() {
		this(new TableView[0], (QueryParams.SelectParams) null);
	}

	public QueryTableModel(Query q, Object... selectParams) {
		this(q.getRelated(), q, selectParams);
	}

	public QueryTableModel(TableView affected, Datasource.Select q, Object... selectParams) {
		// A null table gives a null array, which the main constructor replaces with an empty one.
		this(affected == null ? null : new TableView[] { affected }, q, selectParams);
	}

	public QueryTableModel(TableView[] affected, Datasource.Select q, Object... selectParams) {
		this(affected, q == null ? null : new QueryParams.SelectParams(q, selectParams));
	}

	public QueryTableModel(TableView[] affected, QueryParams.SelectParams selectQP) {
		this.selectQP = selectQP;
		this.affected = affected == null ? new TableView[0] : affected;
	}

	public TableView getMainTable() {
		return affected.length == 0 ? null : affected[0];
	}

	public void update() {
		updateImpl();
	}

	protected void updateImpl() {
		if (selectQP != null)
			selectQP.submit(this);
	}

	@Override
	public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc) throws SQLException {
		if (exc != null)
			return false;
		this.setResultSet(result);
		UIHelper.logger.log("In " + getName() + ": Updated table for " + selectQP.toString() //
				+ " with " + getRowCount() + " rows" //
				+ " and " + getColumnCount() + " columns.");
		return true;
	}

	@Override
	public void setResultSet(ResultSet rset) throws SQLException {
		// True only when switching between having no result set and having one, so replacing one
		// result set with another keeps the existing registrations instead of adding the listener
		// twice.
		boolean change = rs == null && rset != null || rs != null && rset == null;
		super.setResultSet(rset);
		if (change)
			setListeners();
	}

	private void setListeners() {
		if (rs == null) {
			for (TableView t : affected)
				t.removeQueryTableListener(this);
			return;
		}
		for (TableView t : affected)
			t.addQueryTableListener(this);
	}

	public void setQuery(Datasource.Select q, Object... params) {
		setQuery(new QueryParams.SelectParams(q, params));
	}

	private void setQuery(QueryParams.SelectParams selectQP) {
		this.selectQP = selectQP;
		updateImpl();
	}

	public void setParams(Object... params) {
		// Keeps the query of the current `selectQP`, swaps in the new parameters and submits
		// again.
		setQuery(new QueryParams.SelectParams(selectQP, params));
	}

	/*
	 * 
	 * Deleting
	 * 
	 */

	protected Datasource.NonSelect deleteQ;
	/**
	 * Defaults to 0; a negative value turns off the id-based fallback in `deleteRowImpl`.
	 */
	protected int idColumn;

	public void setDeleteQuery(Datasource.NonSelect deleteQ) {
		this.deleteQ = deleteQ;
	}

	public void setIdColumn(int idColumn) {
		this.idColumn = idColumn;
	}

	/**
	 * Deletes the <code>row</code>th row of this table from the database. If not possible,
	 * will delete it using the id column.
	 */
	public int deleteRow(int row) {
		return deleteRow(row, getMainTable());

	}

	/**
	 * Deletes the <code>row</code>th row of this table from the database. If not possible,
	 * will inform <code>dbTable</code> using its id column.
	 */
	public int deleteRow(int row, TableView dbTable) {
		UIHelper.logger.log("In " + getName() + ": Deleting row " + row + " (from " + dbTable + ")");
		// Result codes: 0 means deleted through the result set, -1 row out of range, -2 an insert
		// row removed locally, -3 no id route available, -4 delete query failed; other
		// non-negative values come from the delete query.
		int res = deleteRowImpl(row, dbTable);
		UIHelper.logger.log("In " + getName() + ": deleted returned " + res);
		// Only non-negative results commit. For 0, the row is removed locally and `ignoreUpdates`
		// is set, so the table's notification back to this listener does not re-run the query. For
		// an id-based delete, `ignoreUpdates` stays false, so the table event makes this model
		// requery.
		if (res >= 0) {
			DatabaseHelper.get().commitUnchecked();
			if (res == 0) {
				rowCount--;
				fireTableRowsDeleted(row, row);
				ignoreUpdates = true;
			}
			if (dbTable != null) {
				dbTable.fireTableRowsDeleted(row, row);
			}
			ignoreUpdates = false;
		}
		return res;
	}

	private int deleteRowImpl(int row, TableView table) {
		if (row < 0 || row > getRowCount())
			return -1;
		if (isInsertRow(row)) {
			removeInsertRow(row);
			return -2;
		}
		try {
			// A result set that is not updatable, or a failed delete (after the dialog), falls
			// through to the id-based route.
			if (isUpdatable()) {
				rs.absolute(row + 1);
				rs.deleteRow();
				return 0;
			}
		} catch (SQLException e) {
			UIHelper.logger.logError("In " + getName() + ": Could not delete row " + row + ", falling back.", e);
			Dialogs.cannotDelete(null, e);
		}

		if (idColumn < 0)
			return -3;
		else {
			Object id = getValueAt(row, idColumn);
			try {
				// An explicit `deleteQ` takes precedence over the table's own delete query.
				if (deleteQ != null) {
					return deleteQ.retrieveData(id);
				}
				if (table == null)
					return -3;
				return table.getDeleteQuery().retrieveData(id);
			} catch (SQLException e) {
				UIHelper.logger.logError("In " + getName() + ": Could not delete row " + row + ", aborting.", null);
				Dialogs.cannotDelete(null, e);
				return -4;
			}
		}
	}

	/*
	 * 
	 * To override for clarity or parametrization
	 * 
	 */

	@Override
	public String getName() {
		// Uses the select's name first, then the inherited name, and lastly the list of affected
		// tables.
		return selectQP != null ? selectQP.getName() : super.getName() != null ? super.getName() : Arrays.toString(affected);
	}

	/**
	 * Removes all listeners from dependent tables, too.
	 */
	@Override
	public void close() {
		super.close();
		// `setListeners` removes the registrations only if `rs` is null at this point; with a
		// non-null `rs` it adds them.
		setListeners();
	}

	/*
	 * The following exposes the methods for convenience.
	 */

	@Override
	public boolean isCellEditable(int row, int column) {
		return super.isCellEditable(row, column);
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		super.setValueAt(aValue, row, column);
	}

	@Override
	protected void rowInserted(int row) {
		// Raised while the tables are told about the insert, so this model's own `tableChanged`
		// does not requery.
		ignoreUpdates = true;
		for (TableView t : affected)
			t.fireTableRowsInserted(row, row);
		ignoreUpdates = false;
	}

	/*
	 * 
	 * Listen
	 */

	private boolean ignoreUpdates = false;

	@Override
	public void tableChanged(TableView.QueryTableEvent tme) {
		// For instance, the affected table has been modified from this model
		if (ignoreUpdates)
			return;
		updateImpl();
		// After the query is submitted again, a trailing insert row, if present, is dropped.
		if (isInsertRow(rowCount - 1))
			removeInsertRow(rowCount - 1);
	}

	/*
	 * Useful for lazy calculated lists
	 */
	@Override
	public void initialUpdate() {
		updateImpl();
	}

	public <E extends AutoGenIF> E getObjectAt(int row, ObjectPool.Factory<E> f) {
		try {
			// An insert row yields an object built from null. Indexes outside 0..rowCount-1 throw
			// `IllegalArgumentException`, which is not caught here. Row r is cursor position r+1
			// because JDBC rows are 1-based.
			if (isInsertRow(row))
				return f.create(null);
			if (row < 0 || row >= getRowCount())
				throw new IllegalArgumentException(String.format("In %s : row %d not in {%d,%d}", getName(), row, 0, getRowCount() - 1));
			rs.absolute(row + 1);
			return f.create(rs);
		} catch (NullPointerException e) {
			UIHelper.logger.logError("In " + getName() + ": Bad resultSet for " + row + " : " + DatabaseHelper.rsRowToString(rs) + " from " + selectQP, e);
			return null;
		} catch (SQLException e) {
			UIHelper.logger.logError("In " + getName() + ": Creating " + UIHelper.getClassName(f) + " for " + row + " : " + DatabaseHelper.rsRowToString(rs), e);
			return null;
		}
	}
}
