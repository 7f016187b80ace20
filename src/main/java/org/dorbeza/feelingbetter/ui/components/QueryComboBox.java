package org.dorbeza.feelingbetter.ui.components;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.KeyValuePair;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Listens to changes to the table and updates the combo box,
 * manages selection change event.
 *
 */
public class QueryComboBox extends ComponentFactory.KVJComboBox<String> implements ComponentFactory.InitialUpdate, Closeable, TableView.QueryTableListener, QueryConsumer.SelectConsumer {

	protected QueryParams.SelectParams qp;
	protected TableView affected;
	/**
	 * Starts true so any setValue before the first result is deferred.
	 */
	protected boolean isWaitingForResult = true;

	public QueryComboBox(boolean hasNone, QueryParams.SelectParams q) {
		this(hasNone, q, null);
	}

	public QueryComboBox(boolean hasNone, QueryParams.SelectParams q, TableView affected) {
		// The id is taken from column 0 and the text from column 1, both 0-based.
		this(q, affected, hasNone, 0, 1);
	}

	public QueryComboBox(boolean hasNone, Query q) {
		this(hasNone, q, 1);
	}

	public QueryComboBox(boolean hasNone, Query q, Object... stringIds) {
		// The first related table, or null when the query has none, which disables listening.
		this(new QueryParams.SelectParams(q), q.getRelated().length == 0 ? null : q.getRelated()[0], hasNone, 0, stringIds);
	}

	/**
	 * 
	 * @param qp
	 *            The query
	 * @param affected
	 *            The table which modifications will cause a request to update.
	 * @param hasNone
	 *            Whether there should be a 'null' choice
	 * @param idColumnIdx
	 *            Id of the column of id's
	 * @param stringIds
	 *            Ids of columns from which the text for the combo box is retrieved. If is integer,
	 *            that column gives the String. If it is anything else, it appends the <code>toString</code> of the element.
	 * 
	 */
	public QueryComboBox(QueryParams.SelectParams qp, TableView affected, boolean hasNone, int idColumnIdx, Object... stringIds) {
		// Display text is built from the columns in stringIds. Integer entries are 0-based column
		// indexes, shifted by 1 for JDBC. Any other entry is appended as its toString. Example:
		// {1, ", ", 2} gives "a, b", and {1, 2} gives "a b".
		super(new ResultSetComboBoxModel(null, hasNone, idColumnIdx) {
			@Override
			protected String currentRowToString(ResultSet rset) throws SQLException {
				// A single stringId must be an Integer, or the cast throws ClassCastException.
				if (stringIds.length == 1)
					return rset.getString(1 + (Integer) stringIds[0]);
				StringBuilder sb = new StringBuilder();
				boolean previousWasInt = false;
				for (Object o : stringIds) {
					if (o instanceof Integer) {
						// Two integer columns in a row are joined by one space. A literal entry
						// resets this, so the caller controls the separator.
						sb.append(previousWasInt ? " " : "").append(rset.getString(1 + (Integer) o));
						previousWasInt = true;
					} else {
						sb.append(o.toString());
						previousWasInt = false;
					}
				}
				return sb.toString();
			}

			@Override
			public String getName() {
				// This captures the constructor's qp argument, not the field, so the name stays
				// the same after setQuery.
				return qp.getName() + "Combo";
			}
		});
		this.qp = qp;
		this.affected = affected;
	}

	public void listen() {
		if (affected != null) {
			UIHelper.logger.log("In %s: listening to %s", getName(), affected);
			affected.addQueryTableListener(this);
		}
	}

	public void update() {
		// Set before submitting so that a setValue arriving while the query runs is deferred, not
		// applied to stale rows.
		isWaitingForResult = true;
		qp.submit(this);
	}

	public void setQuery(QueryParams.SelectParams qp) {
		this.qp = qp;
		this.update();
	}

	public void setParams(Object... params) {
		this.setQuery(new QueryParams.SelectParams(qp, params));
	}

	@Override
	public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception e) {
		// On error the flag stays true, so deferred setValue listeners stay pending.
		if (e != null)
			return false;
		isWaitingForResult = false;
		getModel().setResultSet(result);
		// A value set while waiting is applied now that the rows are in (a reload that keeps the
		// selection fires no action event).
		if (hasPending) {
			hasPending = false;
			super.setValue(pendingId);
		}
		return true;
	}

	@Override
	public ResultSetComboBoxModel getModel() {
		return (ResultSetComboBoxModel) super.getModel();
	}

	@Override
	public KeyValuePair<?> getSelectedItem() {
		return getModel().getSelectedItem();
	}

	/*
	 * 
	 * Listen
	 * 
	 */

	@Override
	public void tableChanged(TableView.QueryTableEvent e) {
		update();
	}

	@Override
	public void initialUpdate() {
		listen();
		update();
	}

	@Override
	public void close() throws IOException {
		if (affected != null)
			affected.removeQueryTableListener(this);
	}

	/**
	 * Be careful : generally this change will be reflected in the comboBox after the model completed its
	 * update. If you provide nonsense <code>id</code>, the change will still happen afterwards.
	 */
	@Override
	public void setValue(final Integer id) {
		if (!isWaitingForResult()) {
			UIHelper.logger.log("In %s instant setValue(%d)", getName(), id);
			super.setValue(id);
		} else {
			UIHelper.logger.log("In %s delaying setValue(%d)", getName(), id);
			// Applied once by consume; a later call while waiting replaces it.
			pendingId = id;
			hasPending = true;
		}
	}
	private Integer pendingId;
	private boolean hasPending;

	public boolean isWaitingForResult() {
		return isWaitingForResult;
	}

	public <E extends AutoGenIF> E getSelectedObject(ObjectPool.Factory<E> f) {
		// A selected index of -1 means nothing is selected.
		return getSelectedIndex() < 0 ? null : getModel().getObjectAt(getSelectedIndex(), f);
	}
}
