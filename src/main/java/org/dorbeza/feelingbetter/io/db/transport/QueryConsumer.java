/*
 * Callback that receives a submitted query, its result and any exception; returning false makes
 * QueryThreadPool show the failure unless the query's name is listed as silent.
 */
package org.dorbeza.feelingbetter.io.db.transport;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface QueryConsumer<R>{
	public boolean consume(QueryParams<R> submitted, R result, Exception e) throws SQLException;
	public static interface SelectConsumer extends QueryConsumer<ResultSet> {}
	public static interface NonSelectConsumer extends QueryConsumer<Integer> {}
}
