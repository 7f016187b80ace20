package org.dorbeza.feelingbetter.io.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Runs an SQL script, one statement per line ending with ';', through mybatis's runner. The
 * connection gets its own auto-commit mode back afterwards, which mybatis's runner leaves changed.
 */
public class ScriptRunner {
	private final org.apache.ibatis.jdbc.ScriptRunner runner;
	private final Connection con;

	public ScriptRunner(Connection con, boolean autoCommit, boolean stopOnError) {
		this.con = con;
		runner = new org.apache.ibatis.jdbc.ScriptRunner(con);
		runner.setAutoCommit(autoCommit);
		runner.setStopOnError(stopOnError);
		runner.setSendFullScript(false);
	}

	public void runScript(Reader reader) throws IOException, SQLException {
		StringWriter log = new StringWriter();
		runner.setLogWriter(new PrintWriter(log));
		runner.setErrorLogWriter(new PrintWriter(log));
		boolean autoCommit = con.getAutoCommit();
		try {
			runner.runScript(reader);
		} catch (RuntimeSqlException e) {
			throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e.getMessage(), e);
		} finally {
			con.setAutoCommit(autoCommit);
			UIHelper.logger.log(log.toString());
		}
	}
}
