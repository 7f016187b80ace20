/*
 * Binds a datasource to the replacement values for one run, either evaluated at once with result()
 * or handed to QueryThreadPool with a consumer. The copy constructor reuses another instance's
 * datasource with new values. The TableView variant builds a consumer that, when an
 * AbstractDatasource yields an Integer, fires a QueryTableEvent on each table and then commits
 * them through DatabaseHelper; it returns false on any exception.
 */
package org.dorbeza.feelingbetter.io.db.transport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;

public class QueryParams<R> {
	protected Datasource<R> q;
	protected Object[] params;
	public static class SelectParams extends QueryParams<ResultSet> {
		public SelectParams(QueryParams.SelectParams qp, Object... params) {
			super(qp, params);
		}
		public SelectParams(Datasource.Select q, Object... params) {
			super(q, params);
		}
	}
	public static class NonSelectParams extends QueryParams<Integer> {
		public NonSelectParams(NonSelectParams qp, Object... params) {
			super(qp, params);
		}
		public NonSelectParams(Datasource.NonSelect q, Object... params) {
			super(q, params);
		}
	}
	public QueryParams(Datasource<R> q, Object... params) {
		this.q = q;
		this.params = params;
	}
	public QueryParams(QueryParams<R> qp, Object... params) {
		this.q = qp.q;
		this.params = params;
	}
	public String getName() {
		return q.getName();
	}
	public R result() throws SQLException {
		return q.retrieveData(params);
	}
	public void submit(QueryConsumer<R> qc) {
		QueryThreadPool.submit(this, qc);
	}
	public void submit(final TableView... affected) {
		submit(new QueryConsumer<R>() {
			@Override
			public boolean consume(QueryParams<R> submitted, R result, Exception exc) {
				if (exc != null)
					return false;
				// An Integer result, whether an update count or a generated key, is passed twice
				// to the event with ALL_COLUMNS and the statement type; a ResultSet result fires
				// no event but still reaches the commit.
				if (submitted.q instanceof Datasource.AbstractDatasource && result instanceof Integer) {
						for (TableView t : affected)
						t.fireTableChanged(new TableView.QueryTableEvent(t,
								(Integer) result,
								(Integer) result,
								TableModelEvent.ALL_COLUMNS,
								((Datasource.AbstractDatasource<R>) submitted.q).getType()));
				}
				DatabaseHelper.get().commitUnchecked(affected);
				return true;
			}
		});
	}

	@Override
	public String toString() {
		return new StringBuilder(" {").append(q.toString()).append("} ").append(Arrays.toString(params)).toString();
	}
}
