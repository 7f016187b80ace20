package org.dorbeza.feelingbetter.io.db;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLRecoverableException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.io.db.transport.QueryThreadPool;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class DatabaseHelper
implements Closeable, QueryConsumer.SelectConsumer {

	public static enum ExcType {
		RECONNECT_WAS_NEEDED,
		NOT_NULL,
		FOREIGN_KEY,
		CONSTRAINT,
		OTHER,
		NONSQL,
	}

	public static enum StatementType {
		SELECT("Récupération"),
		INSERT("Insertion"),
		UPDATE("Modification"),
		DELETE("Suppression"),
		OTHER("Opération" );

		String label;
		StatementType(String label) {
			this.label = label;
		}
		public String userFriendly() {
			return label;
		}
	}

	/**
	 * Version assumed when the version table cannot be read.
	 */
	private static final Integer LAST_VERSION_WITHOUT_TABLE = 5;

	/** Path where update scripts examined for versions are located. */
	private static final String UPDATER_PATH = "/database/dbupdate-v";

	/** A re-connect will be attempted after this many hours. */
	private static final int HOURS_BEFORE_RECONNECT = Config.getInt(Config.C.dbHoursBeforeReconnect, 3);

	/** How many digits to print in timing info. */
	private static final int TIME_DIGITS = 4;

	public static final String USER_QUERY = "UserQuery";
	private static final String GET_VERSION_FOR_UPDATE = "getVersionForUpdate";

	/** Index of the table column containing the primary key. */
	public static final int DEFAULT_PRIMARY_KEY_COLUMN_INDEX = 0;

	public static final int DEFAULT_STRING_COLUMN_INDEX = 1;

	public static final List<String> queriesNotToDisplayErrorsFrom = Arrays.asList();

	private static DatabaseHelper instance;

	protected static String lastUsedUrl, lastUsedUser, lastUsedPassword;
	protected static boolean lastUsedAutoCommit;
	public static Connection connect(String URL, String user, String pw, boolean autocommit)
			throws SQLException {
		lastUsedUrl = URL;
		lastUsedUser = user;
		lastUsedPassword = pw;
		lastUsedAutoCommit = autocommit;

		// The credentials are kept so that later reconnects can open a new connection with them.
		if (instance == null) instance = new DatabaseHelper();
		instance.reconnect();
		return instance.con;
	}

	protected static void set(Connection con) {
		if (instance == null) instance = new DatabaseHelper(con);
		else instance.setConnection(con);
	}

	public static DatabaseHelper get() {
		return instance;
	}

	protected Connection con;
	/**
	 * Instances should only be created from {@link #connect(String, String, String, boolean)}
	 */
	private DatabaseHelper() {}
	public DatabaseHelper(Connection con) {
		setConnection(con);
	}

	protected void setConnection(Connection con) {
		this.con = con;
		lastSuccess = System.currentTimeMillis();
		// The statements cached for the previous connection cannot be used on the new one. The
		// first failure on this connection gets the "not loaded" message.
		firstDatabaseCall = true;
		pstmts.clear();
	}

	public Savepoint setSavepoint() throws SQLException {
		return con.setSavepoint();
	}

	public void commitUnchecked(Integer id, TableView...affected) {
		try {
			commit(id, affected);
		} catch (SQLException e) {
			UIHelper.logger.logError("Commit aborted, displaying dialog", e);
			Dialogs.errorRecoveryGui(null, "Certains changements n'ont pas pu être enregistrés en base.", e);
		}
	}

	public void commitUnchecked(TableView...affected) {
		try {
			commit(affected);
		} catch(SQLException e) {
			// A connection reopened here has none of the old transaction's changes: they are lost,
			// and the user is told so all the same.
			decodeError(e);
			UIHelper.logger.logError("Commit aborted, displaying dialog", e);
			Dialogs.errorRecoveryGui(null, "Certains changements n'ont pas pu être enregistrés en base.", e);
		}
	}

	public void commit(Integer insertedRowIndex, TableView...affected) throws SQLException {
		// In autocommit mode there is nothing to commit, and the views are not notified either.
		if (con.getAutoCommit()) return;

		con.commit();
		UIHelper.logger.log("Commit (int) successful !!");

		for (TableView t : affected){
			t.fireTableRowsInserted(insertedRowIndex, insertedRowIndex);
		}
	}

	public void commit(TableView...affected) throws SQLException {
		if (con.getAutoCommit()) return;

		con.commit();
		UIHelper.logger.log("Commit successful !!");
		for (TableView t : affected) {
			t.fireTableDataChanged();
		}
	}

	public Statement createStatement() throws SQLException{
		return con.createStatement();
	}

	public void rollback() throws SQLException {
		con.rollback();
	}

	public void rollback(Savepoint save) throws SQLException {
		con.rollback(save);
	}

	@Override
	public void close() {
		// Pending changes are committed before closing, and a failed commit only shows a dialog.
		commitUnchecked();
		try {
			con.close();
		} catch (SQLException e) {
			UIHelper.logger.logError("Ignored error on close", e);
		}
	}

	/**
	 * Keeps track of the latest successful contact with the database
	 */
	private long lastSuccess;
	private boolean firstDatabaseCall;

	/**
	 * Prepared statements cached by their query string.
	 */
	private HashMap<String, PreparedStatement> pstmts = new HashMap<String,PreparedStatement>(450, 0.4f);

	/**
	 * Use {@link #executePrepared(StatementType, String, String, Object...)} instead to benefit from
	 * query timing.
	 * @param query The prepared statement to be created or retrieved from pool
	 * @return The corresponding prepared statement, from pool if available
	 * @throws SQLException
	 */
	public PreparedStatement prepareStatement(String query) throws SQLException {
		reconnectIfNeeded();

		PreparedStatement res = pstmts.get(query);
		// Running it again would close the result set it gave last, which its holder may still read
		if(res==null || res.getResultSet()!=null && !res.getResultSet().isClosed()) {
			res = con.prepareStatement(query,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE, ResultSet.HOLD_CURSORS_OVER_COMMIT);
			pstmts.put(query, res);
		}
		success();

		return res;
	}

	/**
	 * Gets the statement to be executed with the RETURN_GENERATED_KEYS hint to prepareStatement.
	 * @param query The statement to be created or retrieved from pool
	 * @return The right-hinted prepared statement
	 * @throws SQLException See prepareStatement(String)
	 */
	public PreparedStatement prepareInsert(String query) throws SQLException{
		// Unlike prepareStatement, this does not check whether a reconnect is due.
		PreparedStatement res = pstmts.get(query);
		if(res==null) {
			res = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			pstmts.put(query, res);
		}
		success();

		return res;
	}

	public static class AlreadyProcessedException extends RuntimeException {
		public AlreadyProcessedException() {
			super();
		}
		public AlreadyProcessedException(String message, Throwable cause) {
			super(message, cause);
		}
		public AlreadyProcessedException(String message) {
			super(message);
		}
		public AlreadyProcessedException(Throwable cause) {
			super(cause);
		}
	}

	@SuppressWarnings("all")
	public PreparedStatement executePrepared(StatementType statementType,
			String sqlName,
			String query,
			Object...params)
					throws SQLException {
		long time = System.currentTimeMillis();
		try {
			PreparedStatement stmt;
			boolean hasResultSet;
			// no other thread may take the statement between the choice above and its execution
			synchronized (pstmts) {
			// non-select statements are prepared so that generated keys can be retrieved
			stmt = statementType == StatementType.SELECT ?
					prepareStatement(query) : prepareInsert(query);

			int n = params.length;
			int expectedParams = stmt.getParameterMetaData().getParameterCount();
			// A parameter count mismatch is only logged, and execution goes ahead.
			if(expectedParams!=params.length) {
				UIHelper.logger.logError("Got "+params.length+" params instead of "+expectedParams+" for " +
						query, null);
			}

			for(int i=1; i<=n; i++) {
				// The unwrapped value is written back into params, so the log and any retry see
				// the plain value.
				if(params[i-1] instanceof ComponentFactory.ValueModel)
					params[i-1] = ((ComponentFactory.ValueModel) params[i-1]).getValue();
				stmt.setObject(i, params[i-1]);
			}
			hasResultSet = stmt.execute();
			}

			// This labels the thread in the log: the worker name, BLOCKING on the Swing event
			// thread, or ? otherwise.
			String block = QueryThreadPool.isWorkerThread() ? QueryThreadPool.getWorkerName()+" " :
				SwingUtilities.isEventDispatchThread() ? "BLOCKING " : "? ";
			UIHelper.logger.log(block+"Query "+sqlName+" "+elapsed(time)+
					(hasResultSet ? stmt.getResultSet().getConcurrency()==ResultSet.CONCUR_UPDATABLE ?
							"(updatable)" : "" : "") + " : {" +
							query + "} " + Arrays.toString(params));
			return stmt;
		} catch(SQLException|RuntimeException e) {
			return processError(e, statementType, sqlName, query, params);
		}
	}

	/**
	 * Use this method if an exception exc was caught but it's only useful to inform the user
	 * of the difficulties (and possibly recover).
	 * @return The return from processError
	 */
	public PreparedStatement processErrorSafe(Exception exc, StatementType statementType,
			String sqlName, String query, Object...params) {
		try {
			return processError(exc,statementType, sqlName, query,params);
		} catch (SQLException|RuntimeException ignore) {
			// Not throwing, hence safe
			UIHelper.logger.log("Ignored error "+ignore.getMessage());
			return null;
		}
	}

	public PreparedStatement processError(Exception e, StatementType statementType,
			String sqlName, String query, Object...params)
					throws SQLException {
		boolean tryAgain = false;
		boolean catchLater = false;

		boolean isSql = e instanceof SQLException;
		Exc exc;
		if(isSql) exc = decodeError((SQLException)e);
		else exc = new Exc(ExcType.NONSQL);

		String logMsg = "Query failed on " + sqlName+ " : {" + query + "} " + Arrays.toString(params);

		if (exc.type == ExcType.RECONNECT_WAS_NEEDED)
			tryAgain = true;
		/**
		 * These queries' failures won't be logged with errors or even dialogs.
		 * The exception is re-thrown to let the caller know the query can't be processed,
		 * and that he should do nothing with the result and explain to the sink (if any)
		 * that no results are available.
		 */
		else if (sqlName == USER_QUERY || sqlName == GET_VERSION_FOR_UPDATE)
			catchLater = true;
		else if (exc.type == ExcType.NOT_NULL || exc.type == ExcType.FOREIGN_KEY) {
			UIHelper.logger.logWarning(logMsg, e);
			if (statementType == StatementType.DELETE)
				Dialogs.cannotDelete(null, exc.val, null);
			else
				Dialogs.notNull(null, statementType.userFriendly() + " impossible", exc.val);
		} else if (exc.type == ExcType.CONSTRAINT) {
			UIHelper.logger.logWarning(logMsg, e);
			if (statementType == StatementType.DELETE)
				Dialogs.cannotDelete(null, "[inconnu]", "Détails : " + e.getMessage());
			else
				Dialogs.constraint(null, statementType.userFriendly()+" impossible", e);
		} else { /* other */
			UIHelper.logger.logError(logMsg, e);
			String msg;
			if (!isSql)
				msg = "Erreur inconnue lors de la requête " + sqlName+".";
			else if (firstDatabaseCall)
				msg ="La base n'a pas du être chargée correctement.";
			else
				msg = "Erreur de base de données lors de lors requête " + sqlName+".";

			tryAgain = Dialogs.errorRecoveryGui(null, msg, e);
			// A failure on the first call after connecting ends the program when the user declines
			// recovery.
			if (!tryAgain && firstDatabaseCall) FeelingBetter.exit(1);
		}

		// A retry goes through executePrepared again, which reprepares and reruns the query. If
		// the retry fails, processError runs again and may show another dialog.
		if(tryAgain) return executePrepared(statementType, sqlName, query, params);
		else if(catchLater)
		{
			if(e instanceof SQLException) throw (SQLException) e;
			if(e instanceof RuntimeException) throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
		else throw new AlreadyProcessedException(e);
	}

	private static String elapsed(long time) {
		Float elapsed = (System.currentTimeMillis() - time) / 1000f;
		String s = elapsed.toString();
		// For example, 1.23456 seconds gives "1.23s" and 0.25 gives "0.25s". Strings shorter than
		// four characters, such as "0.5", are returned as they are, without the unit.
		return s.length()<TIME_DIGITS? s : s.substring(0, TIME_DIGITS)+"s";
	}

	private void success() {
		lastSuccess = System.currentTimeMillis();
		firstDatabaseCall=false;
	}

	protected void reconnect() throws SQLException {
		Connection old = con;
		setConnection( DriverManager.getConnection(lastUsedUrl, lastUsedUser, lastUsedPassword));
		// The previous connection's open transaction would keep its table locks (a DROP would wait
		// forever); its results stay readable, being held over commits.
		if (old != null) try { old.commit(); } catch (SQLException e) { UIHelper.logger.logWarning("Commit of the previous connection", e); }
		UIHelper.logger.log("Connecté!");
		get().setup(lastUsedAutoCommit);
	}

	/**
	 * Reconnect if deemed necessary
	 * @return Whether or not a reconnection was really done.
	 * @throws SQLException
	 */
	protected boolean reconnectIfNeeded() throws SQLException{
		// The threshold is an int product in milliseconds; with the default of 3 hours it is 1000
		// * 3600 * 3 = 10,800,000. The connection is only probed once it has been idle that long,
		// and a valid probe resets the timer through success().
		if(System.currentTimeMillis() - lastSuccess > 1000 * 3600 * HOURS_BEFORE_RECONNECT){
			if(!con.isValid(10)) {
				reconnect();
				return true;
			} else success();
		}
		return false;
	}

	public static class Exc{
		public ExcType type;
		public String val = null;
		public Exc(ExcType t) {
			type = t;
		}
	}

	private static Pattern notNullP = Pattern.compile("Column '(.*)' cannot be null");
	private static Pattern foreignP = Pattern.compile(".*FOREIGN KEY \\(`(.*)`\\) REFERENCES.*");
	public Exc decodeError(SQLException exc) {
		Exc res = new Exc(ExcType.OTHER);
		try{
			if(exc instanceof SQLIntegrityConstraintViolationException ){
				String msg = exc.getMessage();
				Matcher matcherNotNull = notNullP.matcher(msg);
				Matcher matcherForeign = foreignP.matcher(msg);

				// matches() must cover the whole message. The foreign key group is greedy, so it
				// spans up to the last backtick before REFERENCES.
				if(matcherNotNull.matches()) {
					res.type = ExcType.NOT_NULL;
					res.val = matcherNotNull.group(1);
				} else if(matcherForeign.matches()) {
					res.type = ExcType.FOREIGN_KEY;
					res.val = matcherForeign.group(1);
				} else {
					res.type = ExcType.CONSTRAINT;
					res.val = msg;
				}
				// TODO decode other errors of integrity constraint
			} else if (exc instanceof SQLRecoverableException ||
					exc.getMessage()!=null && exc.getMessage().contains("Operation not allowed after ResultSet closed")) {
				reconnect();
				res.type = ExcType.RECONNECT_WAS_NEEDED;
			} else if (reconnectIfNeeded()) {
				res.type = ExcType.RECONNECT_WAS_NEEDED;
			}
		} catch (SQLException e) {
			UIHelper.logger.logError("Reconnection failed", e);
		}
		return res;
	}

	public void setup(boolean autocommit) {
		try {
			// getOrCreateCatalog returns null when the catalog cannot be read or created.
			con.setCatalog(getOrCreateCatalog());
			con.setAutoCommit(autocommit);
			((com.mysql.jdbc.Connection) con).setContinueBatchOnError(false);
			// A cached statement may run again before the result of its previous run is read on the
			// Swing thread (a table told twice of a reload): that result must stay open.
			((com.mysql.jdbc.Connection) con).setHoldResultsOpenOverStatementClose(true);
			setLanguage(DatabaseConstants.LANGUAGE);
			updateDatabaseToNewestVersion();
		} catch (SQLException e) {
			UIHelper.logger.logError("Error setting catalog", e);
		}
	}

	private String getOrCreateCatalog() {
		String cat = Config.getString(Config.C.dbCatalog, "feelingbetter");
		try {
			DatabaseMetaData dmd = con.getMetaData();
			ResultSet rset = dmd.getCatalogs();
			while(rset.next()){
				if(cat.equals(rset.getString(1))){
					UIHelper.logger.log("Found catalog "+cat);
					return cat;
				}
			}
			Statement s = con.createStatement();
			// A newly created catalog is filled by running the full creation script.
			s.executeUpdate("CREATE DATABASE " + cat);
			UIHelper.logger.log("Created catalog " + cat + ", recreating db");
			recreateDatabase();
			return cat;
		} catch (Exception e) {
			UIHelper.logger.logError("Getting catalog", e);
			return null;
		}
	}

	private void setLanguage(String lang) throws SQLException {
		Statement st = con.createStatement();
		st.execute("SET lc_time_names = " + lang);
	}

	private void updateDatabaseToNewestVersion() {
		// Execute SQL version query
		Datasource.Select versionSelect = new Datasource.SimpleSelect(GET_VERSION_FOR_UPDATE ,
				"SELECT * FROM " + TableView.feelingversion);
		// The read is submitted with this helper as the consumer, so the update happens in
		// consume() when the result arrives.
		new QueryParams.SelectParams(versionSelect)
		.submit(this);
	}

	@Override
	public boolean consume(	QueryParams<ResultSet> submitted,
			ResultSet result,
			Exception exc)
					throws SQLException {
		Integer dbVersion;
		try {
			if (exc != null) {
				throw exc;
			}
			// An empty version table is thrown as an error so that the catch below falls back to
			// the assumed version.
			if (!result.next())
				throw new NullPointerException("Row " + result.getRow() + " is after last");

			dbVersion = result.getInt(Col.version.name());
		} catch(Exception e){
			// A syntax error as the cause, for example a missing version table, is logged by its
			// message only.
			if(e.getCause() instanceof SQLSyntaxErrorException ){
				UIHelper.logger.logError("Could not get version, infering " + LAST_VERSION_WITHOUT_TABLE + e.getCause().getMessage(), null);
			} else 
				UIHelper.logger.logError("Could not get version, infering " + LAST_VERSION_WITHOUT_TABLE, e);
			dbVersion = LAST_VERSION_WITHOUT_TABLE;
		}

		// Execute script
		boolean stopOnError = FeelingBetter.DEBUG; // TODO make sure only 100% approved updates can run in production
		ScriptRunner updateRunner = new ScriptRunner(con, lastUsedAutoCommit, stopOnError);

		// Scripts run in order from the stored version plus one up to the newest version. For
		// example, stored 5 and newest 8 try /database/dbupdate-v6.sql, v7, then v8. The loop
		// stops at the first missing script, and each applied version is recorded right after its
		// script.
		for(int version=dbVersion + 1; version<=DatabaseConstants.VERSION; version++ ){
			String updatePath = UPDATER_PATH + version + ".sql";
			InputStream is = ScriptRunner.class.getResourceAsStream(updatePath);
			if(is!=null){
				UIHelper.logger.log("Applying dbupdate " + UPDATER_PATH + " for version " + version);
				try {
					updateRunner.runScript(new InputStreamReader(is));
					setVersion(version);
				} catch (IOException e) {
					UIHelper.logger.logError("Update failed, throwing again", e);
					// A failed script stops all later versions.
					throw new RuntimeException(e);
				}

			} else {
				UIHelper.logger.log("No dbupdate for version " + version);
				break;
			}
		}
		return true;
	}

	/**
	 * A db update was successfully applied for this version, the feelingversion table will be updated accordingly
	 */
	protected static void setVersion(int v) {
		new QueryParams.NonSelectParams(
				new Datasource.SimpleUpdate("commitVersionSuccess","UPDATE "+TableView.feelingversion +" SET "+Col.version+" = ?"), v)
		.submit(TableView.feelingversion);
	}

	protected static final Pattern enumPattern = Pattern.compile("'([^']*)'");

	/**
	 * Gives the strings contained in the enumeration for a certain
	 * column in a certain table using ResultSet.<br>
	 * The query must select ("Type"). (Which table it is, is implied.)
	 * @param rs The result of "SHOW COLUMNS FROM %tablename"
	 * that has been submit - only the next row is parsed.
	 * @return The strings of the enumeration
	 * @throws SQLException Any unhandled error that happens while parsing the result
	 */
	public static Vector<String> parseEnum(ResultSet rs) throws SQLException {
		Vector<String> res = new Vector<>() ;
		if(rs.next()) {
			// Column 2 of SHOW COLUMNS is Type. For example, enum('a','b') yields [a, b]. No rows
			// give an empty vector.
			Matcher m = enumPattern.matcher(rs.getString(2));
			while(m.find()) res.add(m.group(1));
			return res;
		} else return res;
	}
	public void loadSQL(File f) throws IOException, SQLException{
		new ScriptRunner(con, true, true)
		.runScript(new FileReader(f));
	}
	public void recreateDatabase() throws SQLException, IOException {
		// Uncommitted changes are dropped before the creation script runs.
		if(!con.getAutoCommit()) rollback();
		try(InputStreamReader is =
				new InputStreamReader(ScriptRunner.class.getResourceAsStream("/db-create.sql"), StandardCharsets.UTF_8)){
			new ScriptRunner(con, true, true).runScript(is);
		}
	}


	/**
	 * Removes the text "id_" from a column name.
	 * @param colName The column name, e.g. a foreign key in a child table
	 * @return The column name without "id_"
	 */
	public static String getForeignColName(String colName) {
		// Every occurrence is removed, not only a prefix. For example, "id_client" becomes
		// "client".
		return colName.replaceAll("id_", "");
	}

	public static String rsRowToString(ResultSet rs) {
		StringBuilder sb = new StringBuilder() ;
		try {
			int n = rs.getMetaData().getColumnCount();
			for(int i = 0 ; i < n; i++){
				String name = rs.getMetaData().getColumnName(1 + i);
				String parent = rs.getMetaData().getTableName(1 + i);
				try{
					// valueOf throws when the name is not a Col constant, which is how membership
					// is tested here.
					Col.valueOf(name);
					name = "Col." + name;
				}catch(Exception e){
					name = name +" not in Col" ; 
				}
				sb.append(String.format("| %s.%s [%s] ", parent, name, rs.getObject(1 + i)));
			}
		} catch (SQLException sqle) {
			sb.append("... [interrupted by exception]");
			UIHelper.logger.logError("", sqle);
		}
		return sb.toString() ;
	}

	/**
	 * Transforms the current row into a String, one (table).(colLabel)='(colValue)' preceded
	 * by a comma per column.
	 */
	public static String rsCurrentRowToString(ResultSet rs)
	{
		StringBuilder sb = new StringBuilder() ;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int n = rsmd.getColumnCount() ;
			for(int i = 0 ; i < n; i++)
				sb.append(", "+rsmd.getTableName(1+i)+"."+rsmd.getColumnLabel(1+i)
						+"='" + rs.getObject(1+i)+"'");
		} catch (SQLException e) {
			UIHelper.logger.logError("",e);
		}
		return sb.toString() ;
	}

	/**
	 * Builds a query from a sequence of elements.
	 * @param qElts A sequence of objects, their representations are appended to the query.
	 *        An AutoGenIF is expanded into its table's query, a Datasource into its query,
	 *        anything else is appended by name or string; consecutive AutoGenIF, TableView
	 *        or Col elements of the same kind are separated by commas.
	 */
	public static String buildQuery(Object...qElts)
	{
		final boolean EXCLUDE_FOREIGN = false ;

		StringBuilder sb = new StringBuilder();
		boolean comma=false;
		Class<?> prevClass=null;
		for(Object o : qElts){
			// All AutoGenIF implementations count as one kind, so consecutive ones are joined with
			// a comma.
			Class<?> newClass = (o instanceof AutoGenIF) ? AutoGenIF.class : o.getClass();

			// A comma goes only between neighbours of the same kind that set the flag. For
			// example, "SELECT ", Col c1, Col c2, " FROM " gives "SELECT c1, c2 FROM ".
			if (comma && newClass.equals(prevClass))
				sb.append(", ");
			comma=false;
			prevClass=newClass;

			if (o instanceof AutoGenIF) {
				comma = true;
				AutoGenIF ag = (AutoGenIF) o;
				sb.append(ag.getTable().buildQuery(ag.getColumns(), false, EXCLUDE_FOREIGN));
			} else if(o instanceof Datasource) {
				try {
					String query;
					if(o instanceof Query) query = ((Query) o).getQuery();
					else if(o instanceof Datasource.AbstractDatasource) query = ((Datasource.SimpleDatasource) o).getQuery();
					else throw new IllegalArgumentException();
					sb.append(query);
				} catch(SQLException e){// TODO find a nice way to pass on the exception...
					UIHelper.logger.logError("Couldn't build query", e);
					Dialogs.errorRecoveryGui(null, "Impossible de construire une requête.", e);
				}
			} else if (o instanceof TableView) {
				comma=true;
				sb.append(((TableView) o).name());
			} else if (o instanceof Col) {
				comma=true;
				sb.append(((Col) o).name());
			} else sb.append(o.toString());
		}
		return sb.toString();
	}
}
