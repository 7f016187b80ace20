/*
 * Wraps named SQL statements as data sources that run through DatabaseHelper and turn the executed
 * PreparedStatement into a typed result. AbstractDatasource keeps a name and the query fragments,
 * rebuilds the query text with DatabaseHelper.buildQuery on each call, and passes the statement
 * type its subclass reports to executePrepared. Selects return the statement's ResultSet, updates
 * and deletes return its update count, inserts return the first generated key, and
 * SimpleDatasource returns the statement itself.
 */
package org.dorbeza.feelingbetter.io.db.transport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;

/**
 * retrieveData runs the statement with the given replacement values; getName labels the query in
 * QueryThreadPool's logs and error handling.
 */
public interface Datasource<R>{
	public R retrieveData(Object... replacements) throws SQLException;
	public String getName();

	public static interface Select extends Datasource<ResultSet> {}
	public static interface NonSelect extends Datasource<Integer> {}
	public static abstract class AbstractDatasource<R> implements Datasource<R> {
		protected String name;
		/**
		 * Query fragments for DatabaseHelper.buildQuery; the single-string constructors pass a
		 * one-element array.
		 */
		protected Object o[];
		public AbstractDatasource(String name, Object... o) {
			this.name = name;
			this.o = o;
		}
		public String getQuery() {
			// The query text is rebuilt from the fragments on every call rather than kept.
			return DatabaseHelper.buildQuery(o);
		}
		public PreparedStatement execute(Object... replacements) throws SQLException {
			// The subclass's getType is passed along with the name, query text and replacements,
			// and each retrieveData reads its result from the statement returned here.
			return DatabaseHelper.get().executePrepared(getType(), name, getQuery(), replacements);
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public String toString() {
			return getName();
		}
		@Override public abstract R retrieveData(Object... replacements) throws SQLException;
		protected abstract DatabaseHelper.StatementType getType();
	}
	/**
	 * Implements neither Select nor NonSelect, so it only fits the generic QueryParams, which
	 * query() builds with no replacement values.
	 */
	public static class SimpleDatasource extends AbstractDatasource<PreparedStatement> {
		public SimpleDatasource(String name, String q) {
			super(name, q);
		}
		@Override public PreparedStatement retrieveData(Object... replacements) throws SQLException {
			return execute(replacements);
		}
		public QueryParams<PreparedStatement> query(){
			return new QueryParams<PreparedStatement>(this);
		}
		@Override protected DatabaseHelper.StatementType getType() {
			return DatabaseHelper.StatementType.OTHER;
		}
	}
	/**
	 * Keeps SimpleUpdate's update-count result and only reports DELETE as its statement type.
	 */
	public static class SimpleDelete extends SimpleUpdate {
		public SimpleDelete(String name, String q) {
			super(name, q);
		}
		public SimpleDelete(String name, Object... o) {
			super(name, o);
		}
		@Override protected DatabaseHelper.StatementType getType() {
			return DatabaseHelper.StatementType.DELETE;
		}
	}
	public static class SimpleUpdate extends AbstractDatasource<Integer> implements NonSelect {
		public SimpleUpdate(String name, String q) {
			super(name, q);
		}
		public SimpleUpdate(String name, Object... o) {
			super(name, o);
		}
		@Override public Integer retrieveData(Object... replacements) throws SQLException {
			return execute(replacements).getUpdateCount();
		}
		@Override protected DatabaseHelper.StatementType getType() {
			return DatabaseHelper.StatementType.UPDATE;
		}
	}
	public static class SimpleSelect extends AbstractDatasource<ResultSet> implements Select {
		public SimpleSelect(String name, String q) {
			super(name, q);
		}
		public SimpleSelect(String name, Object... o) {
			super(name, o);
		}
		@Override public ResultSet retrieveData(Object... replacements) throws SQLException {
			return execute(replacements).getResultSet();
		}
		@Override
		protected DatabaseHelper.StatementType getType() {
			return DatabaseHelper.StatementType.SELECT;
		}
	}
	public static class SimpleInsert extends AbstractDatasource<Integer> implements NonSelect {
		public SimpleInsert(String name, String q) {
			super(name, q);
		}
		public SimpleInsert(String name, Object... o) {
			super(name, o);
		}
		@Override public Integer retrieveData(Object... replacements) throws SQLException {
			// Returns the first column of the first generated-key row, or 0 when there is no key
			// result or it has no row.
			ResultSet ids = execute(replacements).getGeneratedKeys();
			if (ids != null && ids.next())
				return ids.getInt(1);
			else
				return 0;
		}
		@Override protected DatabaseHelper.StatementType getType() {
			return DatabaseHelper.StatementType.INSERT;
		}
	}
}
