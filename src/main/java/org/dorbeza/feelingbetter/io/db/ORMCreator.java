/*
 * Generates one Java model class for each CREATE TABLE statement in a MySQL-style SQL script.
 * parse splits the script into statements that end with a delimiter and passes each one to
 * execute. execute skips unsupported statement kinds and rewrites FOREIGN KEY, UNIQUE KEY, SET
 * types and some clauses into forms JSqlParser accepts, storing the foreign-key target in the
 * index name. findCreate parses the statement, works out metadata for each column, and writes a
 * source file into the autogen package folder with column lists, factories, fields, constructors
 * and accessors. Every table, column and type name must match a constant of TableView, Col or
 * DataTypes, or valueOf throws.
 */
package org.dorbeza.feelingbetter.io.db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.Index;

import org.dorbeza.feelingbetter.JULLogger;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.DataTypes;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.model.Pair;
import org.dorbeza.feelingbetter.model.autogen.Facture;
import org.dorbeza.feelingbetter.ui.components.DBForm;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Holds the parser and the per-run options; one instance processes one script, and its
 * customForeignKeys map is read for every table.
 */
public class ORMCreator {
	/**
	 * Simple class names spliced into the generated source; they resolve because the generated
	 * file imports these classes by canonical name.
	 */
	private static final String CLASS_COL = Col.class.getSimpleName();
	private static final String CLASS_COLUMN = Column.class.getSimpleName();
	private static final String CLASS_DATA_TYPES = DataTypes.class.getSimpleName();
	private static final String CLASS_DB_FORM = DBForm.class.getSimpleName();
	private static final String CLASS_FACTORY = ObjectPool.Factory.class.getSimpleName();
	private static final String CLASS_NS_CONSUMER = QueryConsumer.NonSelectConsumer.class.getSimpleName();
	private static final String CLASS_OBJECT_POOL = ObjectPool.class.getSimpleName();
	private static final String CLASS_TABLE_FORM = TableForm.class.getSimpleName();
	private static final String CLASS_TABLE_VIEW = TableView.class.getSimpleName();
	private static final String DEFAULT_DELIMITER = ";";

	/**
	 * Statement terminator: with fullLineDelimiter false, a line ending in it closes the current
	 * statement; with true, only a line equal to it does.
	 */
	private String delimiter = DEFAULT_DELIMITER;
	private boolean fullLineDelimiter = false;
	private CCJSqlParserManager parserManager = new CCJSqlParserManager();
	/**
	 * When true, the first statement that fails to parse or generate stops the run; when false, it
	 * is logged with its exception and parsing goes on.
	 */
	private boolean stopOnError = true;
	private boolean logComments = false;
	/**
	 * Foreign keys that do not come from the script, keyed by table name as (column, referenced
	 * class name) pairs; findCreate seeds each table's foreign-key map with them before reading
	 * fk__ indexes.
	 */
	private HashMap<String, List<Pair<String,String>>> customForeignKeys = new HashMap<String, List<Pair<String,String>>>();
	{
		customForeignKeys.put(TableView.devis.name(), Arrays.asList(Pair.of(Col.id_facture.name(), Facture.class.getSimpleName())));
	}

	/**
	 * Separator inside the names given to rewritten indexes; findCreate splits an fk__ name on it
	 * to get the referenced table, so that table name must not itself contain two underscores in a
	 * row.
	 */
	private static final String WORKAROUND_SEP = "__";
	private static final String IDX = "idx"+WORKAROUND_SEP;
	private static final String FK = "fk"+WORKAROUND_SEP;
	private static final String UNQ = "unq"+WORKAROUND_SEP;
	private static final String COMMA = "\\s*,\\s*";
	private static final String LPAR = "\\s*\\(\\s*";
	private static final String RPAR = "\\s*\\)\\s*";
	/**
	 * Matches an inline FOREIGN KEY clause after a comma: group 3 is the first local column, group
	 * 5 the referenced table and group 6 its first column. Example: ", FOREIGN KEY (id_client)
	 * REFERENCES client (id)" becomes ", INDEX fk__client__id (id_client) " in execute.
	 */
	private static final Pattern fkP = Pattern.compile("(?i)(,\\s*)(FOREIGN\\s+KEY"+ LPAR +")(\\w+)((?:"+COMMA+"\\w+)*"+ RPAR +"REFERENCES\\s+(\\w+)"+ LPAR +"(\\w+)(?:,\\w+)*"+ RPAR +")");
	/**
	 * Prefixes of statements skipped before parsing; the check is case-sensitive and runs on the
	 * whole joined statement, so "SET NAMES utf8" is dropped but "set names utf8" goes to the
	 * parser.
	 */
	private static final List<String> unsupportedKeywords =  Arrays.asList("USE ", "SET ", "DROP ", "ALTER ", "FLUSH", "UNLOCK", "INSERT INTO", "CREATE DATABASE", "CREATE PROCEDURE", "END");

	private static final String packageStr = "org.dorbeza.feelingbetter.model.autogen";
	/**
	 * The output folder mirrors packageStr, so the generated classes sit in the package they
	 * declare.
	 */
	private static final String FOLDER = "src/main/java/"+packageStr.replace('.', '/');
	private static final File folder = new File(FOLDER);

	/**
	 * Used to estimate the column position when wrapping generated lists and toString; a tab
	 * counts as four columns.
	 */
	private static final int TAB_LENGTH = 4;
	private static final int MAX_LINE_LENGTH = 80;

	/**
	 * Sets the logger first because parse errors are reported through UIHelper.logger, then reads
	 * db-create.sql from the classpath root as UTF-8.
	 */
	public static void main(String[] args) {
		UIHelper.setLogger(new JULLogger("com.feeling.feelingbetter"));
		new ORMCreator().parseSafe(new InputStreamReader(ScriptRunner.class.getResourceAsStream("/db-create.sql"), StandardCharsets.UTF_8));
	}

	/**
	 * Reports parse and I/O failures through the logger instead of throwing; a RuntimeException
	 * wrapped by execute still propagates.
	 */
	public void parseSafe(Reader reader) {
		try {
			parse(reader);
		} catch (IOException | JSQLParserException e) {
			UIHelper.logger.logError("Parsing input", e);
		}
	}

	/**
	 * Builds statements line by line, adding a trailing space after each line so tokens on
	 * adjacent lines stay apart. Text still buffered when input ends has no closing delimiter and
	 * is never executed.
	 */
	private void parse(Reader reader) throws IOException, JSQLParserException {
		StringBuffer command = null;
		LineNumberReader lineReader = new LineNumberReader(reader);
		for (String line = null; ((line = lineReader.readLine()) != null);) {
			// The buffer is created lazily and set back to null after each executed statement, so
			// each statement starts empty.
			if (command == null) {
				command = new StringBuffer();
			}

			String trimmedLine = line.trim();
			// Cuts everything from the first "--" onward, wherever it appears in the line.
			int commentStart = trimmedLine.indexOf("--");
			if (commentStart >= 0) {
				if (logComments) {UIHelper.logger.log(trimmedLine.substring(commentStart));}
				trimmedLine = trimmedLine.substring(0, commentStart).trim();
			}
			if (trimmedLine.length() < 1 || trimmedLine.startsWith("//")) {
				// Do nothing
			} else if (trimmedLine.length() < 1 || trimmedLine.startsWith("--")) {
				// Do nothing
			} else if (!fullLineDelimiter &&  trimmedLine.endsWith(delimiter) ||
					   fullLineDelimiter && trimmedLine.equals(delimiter)) {

				// Drops the delimiter itself: "id INT);" contributes "id INT)". In full-line mode
				// the line is just the delimiter and contributes nothing.
				command.append(trimmedLine.substring(0, trimmedLine.lastIndexOf(delimiter)));
				command.append(" ");
				execute(command);
				command = null;
			} else {
				command.append(trimmedLine);
				command.append(" ");
			}
		}
	}

	/**
	 * Applies the text rewrites in order so JSqlParser accepts the MySQL dialect, then generates
	 * code through findCreate.
	 */
	@SuppressWarnings("unused")
	private void execute(StringBuffer c) throws JSQLParserException {
		String command = c.toString();
		for (String key : unsupportedKeywords) {
			if (command.startsWith(key)) {return;}
		}

		// Gives an unnamed index a placeholder name: " INDEX (a, b)" becomes " INDEX idx__ (a,
		// b)". Named indexes are left alone because the pattern needs "(" right after INDEX.
		command = command.replaceAll("(?i)(\\sINDEX\\s*)(\\([^)]*\\))", "$1"+ IDX +" $2");
		// " UNIQUE KEY (a)" becomes " INDEX unq__ (a)"; findCreate only prints such an index and
		// sets no flag from it.
		command = command.replaceAll("(?i)(\\sUNIQUE\\s+KEY\\s*)(\\([^)]*\\))", " INDEX "+ UNQ +" $2");

		Matcher m = fkP.matcher(command);
		// Only the first local column and the first referenced column survive; findCreate later
		// maps that local column to the class of the referenced table.
		command = m.replaceAll("$1INDEX " + FK + "$5"+ WORKAROUND_SEP + "$6 ($3) ");

		// A column of MySQL's SET type, such as ", tags SET(", is read as ENUM so its allowed
		// values are collected the same way.
		command = command.replaceAll("(,\\s*\\w+\\s+)SET\\s*\\(", "$1ENUM(");
		// These clauses are removed before parsing; the generated code does not depend on them.
		command = command.replaceAll("\\sIF EXISTS", "");
		command = command.replaceAll("\\sIF NOT EXISTS", "");
		command = command.replaceAll("\\sON UPDATE CURRENT_TIMESTAMP", "");
		command = command.replaceAll("\\sON DELETE (CASCADE|SET NULL|RESTRICT)", "");

		try {
			findCreate(command);
		} catch (Exception e) {
			// When stopping, the exception is not passed to the logger because it is rethrown.
			// IOExceptions from writing and valueOf failures for unknown names also arrive here
			// and are wrapped in RuntimeException.
			UIHelper.logger.logError("Parsing: " + command, stopOnError ? null : e);
			if (stopOnError) {
				if (e instanceof JSQLParserException) {throw (JSQLParserException) e;}
				else                                  {throw new RuntimeException(e);}
			}
		}
	}

	/**
	 * Any statement other than CREATE TABLE is ignored. Columns are handled in declaration order,
	 * and that order fixes the JDBC positions used by the generated by-index read.
	 */
	@SuppressWarnings("unchecked")
	private void findCreate(String command) throws JSQLParserException, IOException {
		Statement stmt = parserManager.parse(new StringReader(command));

		if (!(stmt instanceof CreateTable)) {return;}

		CreateTable create = (CreateTable) stmt;
		String tableName = create.getTable().getName();
		String className = getClassName(tableName);
		boolean hasDates = false, hasBigDec = false;

		// Diagnostic dump of the table's columns and indexes to standard output.
		System.out.println("==============================\n"+ className);
		List<ColumnDefinition> cols = create.getColumnDefinitions();
		for (ColumnDefinition col : cols) {
			String fieldName = col.getColumnName();
			ColDataType colDataType = col.getColDataType();
			List<String> colSpecs = col.getColumnSpecStrings();
			System.out.println(fieldName +" : " + colDataType +" "+ colSpecs);
		}

		Map<String, String> foreignKeys = new HashMap<String, String>();
		List<Pair<String, String>> cfKeys = customForeignKeys.get(tableName);
		// Custom keys go in first, so an fk__ index on the same column overwrites them.
		if(cfKeys != null) {for (Pair<String, String> p : cfKeys) {foreignKeys.put(p.getFirst(), p.getSecond());}}

		// get primary and foreign keys
		Set<String> primaryKeys = new HashSet<String>();
		List<Index> indexes = create.getIndexes();
		// A table without key clauses yields null here.
		if (indexes == null) {indexes = new ArrayList<Index>(0);}
		for (Index idx: indexes) {
			System.out.println(idx.getType() + " : " + idx.getColumnsNames()+ " "+ idx.getName());
			if ("PRIMARY KEY".equalsIgnoreCase(idx.getType())) {
				// A composite primary key marks every listed column as primary.
				for (Object colName : idx.getColumnsNames()) {primaryKeys.add(colName.toString());}
			}
			if(idx.getName() != null && idx.getName().startsWith(FK)) {
				// For the name fk__client__id the split gives ["fk", "client", "id"], so the first
				// indexed column maps to class Client.
				foreignKeys.put(idx.getColumnsNames().get(0).toString(), getClassName(idx.getName().split(WORKAROUND_SEP)[1]));
			}
		}

		List<Column> columns = new ArrayList<Column>();
		// valueOf throws for a table, column or type name with no matching enum constant; execute
		// catches and reports it.
		TableView parent = TableView.valueOf(tableName);
		for (ColumnDefinition cold : cols) {
			String colName       = cold.getColumnName();
			ColDataType colDataType = cold.getColDataType();
			List<String> specs  = cold.getColumnSpecStrings();
			List<String> dataArgs = colDataType.getArgumentsStringList();

			Col       col  = Col.valueOf(colName);
			// The SQL type name must equal a DataTypes constant exactly, including case.
			DataTypes type = DataTypes.valueOf(colDataType.getDataType());
			Integer length = null;
			List<String> values = null;

			// Besides the length and the values, the switch records whether the BigDecimal and
			// Date imports are needed.
			switch (type) {
				case NUMERIC : case DECIMAL: hasBigDec = true;
				break;
				case VARCHAR:
					// VARCHAR(255) gives length 255; without an argument the length stays null.
					if (dataArgs.size() > 0) {length = Integer.parseInt(dataArgs.get(0));}
					System.out.println("Parsing VARCHAR "+ length +" "+ colName);
				break;
				case ENUM:
					values = new ArrayList<String>();
					// The enum arguments are joined with no separator, and the first group of each
					// match becomes one allowed value.
					Matcher m = DatabaseHelper.enumPattern.matcher(concat(dataArgs));
					while (m.find()) {values.add(m.group(1));}
					System.out.println("Parsed ENUM "+ Arrays.toString(values.toArray()));
				break;
				case DATE: case TIME: case DATETIME: case TIMESTAMP:
					hasDates = true;
				break;
				default:
				break;
			}

			String foreignKey = foreignKeys.get(colName);
			boolean isPrimary = primaryKeys.contains(colName) || (specs!=null && specs.contains("PRIMARY"));
			boolean isAutoIncr = specs == null ? false : specs.contains("AUTO_INCREMENT");
			int nullIdx = specs == null ? -1 : specs.indexOf("NULL");
			// Only the first NULL token is checked: specs ["NOT", "NULL"] give nullIdx 1 and
			// isNotNull true, while ["NULL"] or ["DEFAULT", "NULL"] give false.
			boolean isNotNull = nullIdx > 0 && "NOT".equals(specs.get(nullIdx-1));
			// An AUTO_INCREMENT column is never mandatory, even as a primary key: "INT NOT NULL
			// AUTO_INCREMENT" gives false.
			boolean isMandatory = (isNotNull || isPrimary) && !isAutoIncr;
			int stampIdx = specs == null ? -1 : specs.indexOf("CURRENT_TIMESTAMP");
			boolean isTimeStamp = stampIdx > 0 && "DEFAULT".equals(specs.get(stampIdx-1));
			boolean isAutoManaged = colName.startsWith("db_");
			// User-input columns are those the database does not fill: not DEFAULT
			// CURRENT_TIMESTAMP, not AUTO_INCREMENT, and not named with a db_ prefix. They feed
			// the form, userFields and the insertSmart parameters.
			boolean isUserInput = !isTimeStamp && !isAutoIncr && !isAutoManaged;
			columns.add(new Column(parent, col, type, length, values, foreignKey,
					 							isPrimary, isAutoIncr, isMandatory, isUserInput));
		}

		// The path is relative to the working directory.
		if(!folder.isDirectory()) {folder.mkdirs();}
		File outFile = new File(FOLDER + File.separator + className +".java");
		System.out.println("Writing to "+ outFile.getAbsolutePath());
		// A previous run leaves the file read-only, so it is made writable before being
		// overwritten.
		outFile.setWritable(true);
		Writer writer = new FileWriter(outFile, StandardCharsets.UTF_8);

		// The BigDecimal and Date imports are written only when some column needed them.
		writer.append(
			  "package "+ packageStr +";\n\n"
			+ (hasBigDec ? "import java.math.BigDecimal;\n" : "")
			+ "import java.sql.ResultSet;\n"
			+ "import java.sql.SQLException;\n"
			+ "import java.util.Arrays;\n"
			+ (hasDates  ? "import java.util.Date;\n" : "")
			+ "import java.util.List;\n\n");
		// Imports the runtime classes by canonical name so the CLASS_* simple names in the
		// generated code resolve.
		for (Class<?> cl : Arrays.asList(
				Col.class, Column.class, TableView.class,
				QueryConsumer.NonSelectConsumer.class, AutoGenIF.class,
				DataTypes.class, ObjectPool.class, ObjectPool.Factory.class,
				TableForm.class)) {
			writer.append("import "+ cl.getCanonicalName()+";\n");
		}

		writer.append("public class "+ className +" implements AutoGenIF {\n\n");

		writer.append( "\tpublic static final "+ CLASS_TABLE_VIEW +" table ="
							+ " TableView."+tableName+";\n\n");

		writer.append( "\tpublic static final List<"+ CLASS_COLUMN +"> columns = Arrays.asList(\n");
		boolean first = true;
		for (Column c : columns) {
			if(first) {first=false;}
			else      {writer.append(",\n");}
			// One Column constructor call per column, in declaration order; enum values print as
			// Arrays.asList("a","b"), and a missing length, value list or foreign key prints as
			// null.
			writer.append( "\t\tnew "+CLASS_COLUMN+"( " + CLASS_TABLE_VIEW+"."+c.getParent()
								+", "+ CLASS_COL+"."+ c.getCol()
								+", "+ CLASS_DATA_TYPES +"."+ c.getType()
								+",\n\t\t\t\t\t\t\t"+ c.getLength()
								+","+ (c.getValues()==null ? "null" : "Arrays.asList(\"" + separatedString(c.getValues().iterator(), "\",\"") +"\")")
								+","+ (c.getForeignKey()==null ? "null" : "\""+ c.getForeignKey() +"\"")
								+","+ c.isPrimary() +","+c.isAutoIncrement()+","+c.isMandatory()+","+c.isUserInput()+" )");
		}
		writer.append("\n\t);\n\n");

		writer.append("\tpublic static "+ CLASS_TABLE_FORM +"<"+ className +"> getForm() {\n\t\t"
					+"return new "+ CLASS_TABLE_FORM +"<>(new " + className +"());\n"+ "\t}\n\n");

		// The DBForm declaration is written inside a block comment; lineLength tracks the current
		// column so entries wrap once a line would pass 80.
		int lineLength = 0;
		writer.append( "\t/*public static final "+ CLASS_DB_FORM +" f = new "+ CLASS_DB_FORM +"(Arrays.asList(\n\t\t");
		lineLength += TAB_LENGTH*2;
		boolean firstInput = true;
		for (Column col : columns) {
			if(!col.isUserInput()) {continue;}

			if(firstInput) {firstInput=false;}
			else           {writer.append(","); ++lineLength;}
			String app = "Col." + col.getName();
			lineLength += app.length();
			// Example: at column 75, appending "Col.amount" (10 characters) gives 85, so a new
			// line starts and lineLength becomes 8 + 10 = 18.
			if(lineLength > MAX_LINE_LENGTH) {writer.append("\n\t\t"); lineLength = TAB_LENGTH*2 + app.length();}
			writer.append(app);
		}
		writer.append("\n\t));*/\n\n");

		// Each of the three lists holds the Col constants of the matching columns in declaration
		// order; with no match the call has no arguments.
		writer.append( "\tpublic static final List<"+ CLASS_COL +"> primaryFields = Arrays.asList(\n\t\t ");
		boolean firstPrimary = true;
		for (Column col : columns) {
			if(!col.isPrimary()) {continue;}
			if(firstPrimary) {firstPrimary=false;}
			else             {writer.append(",");}
			writer.append("Col." + col.getName());
		}
		writer.append(" \n\t);\n\n");

		writer.append( "\tpublic static final List<"+ CLASS_COL +"> mandatoryFields = Arrays.asList(\n\t\t ");
		boolean firstMandatory = true;
		for (Column col : columns) {
			if(!col.isMandatory()) {continue;}
			if(firstMandatory) {firstMandatory=false;}
			else               {writer.append(",");}
			writer.append(CLASS_COL +"."+ col.getName());
		}
		writer.append(" \n\t);\n\n");

		writer.append( "\tpublic static final List<"+ CLASS_COL +"> userFields = Arrays.asList(\n\t\t ");
		boolean firstUser = true;
		for (Column col : columns) {
			if(!col.isUserInput()) {continue;}
			if(firstUser) {firstUser=false;}
			else          {writer.append(",");}
			writer.append(CLASS_COL +"."+ col.getName());
		}
		writer.append(" \n\t);\n\n");

		// The Formatter writes into the same writer, so formatted and directly appended text come
		// out in call order. factoryFormat takes the class name, the field name and the body of
		// create.
		Formatter formatter = new Formatter(writer);
		String factoryFormat = "\tpublic static "+ CLASS_FACTORY +"<%1$s> %2$s ="
				+ " new "+ CLASS_FACTORY +"<%1$s>(){"
				+ "\n\t\tpublic %1$s create(ResultSet rs) throws SQLException {"
				+ "\n\t\t\t%3$s\n\t\t}\n"
				+ "\t};\n\n";
		// The plain factory returns an empty instance for a null result set; otherwise it reads
		// the row by column name (byIndex false).
		formatter.format(factoryFormat, className, "factory", "return rs==null ? new "+ className +"() :"
				+ " new "+ className +"(rs, false);");

		// depthOneFactory loads each referenced object with that class's plain factory, one level
		// deep. completeFactory calls the referenced completeFactory, following the whole chain of
		// references, except for a reference to the class itself, which would call itself on the
		// same row forever and gets the plain factory.
		StringBuilder depthOneBody = new StringBuilder();
		StringBuilder completeBody = new StringBuilder();
		StringBuilder[] bodies =      {depthOneBody, completeBody};
		String[] factoryNames =       {"depthOneFactory", "completeFactory"};
		String[] factoryCalls =       {"factory", "completeFactory"};
		for (Column col : columns) {
			if(!col.isForeign()) {continue;}
			for (int slot : new int[] {0, 1}) {
				// Each foreign column adds, to both bodies, an assignment of its object field from
				// the referenced class's factory on the same row.
				bodies[slot].append("\n\t\t\tres." + DatabaseHelper.getForeignColName(col.getName())
						+" = "+ col.getForeignKey() +"."+ (className.equals(col.getForeignKey()) ? "factory" : factoryCalls[slot]) +".create(rs);");
			}
		}
		for (int slot : new int[] {0, 1}) {
			// Both composite factories first build the plain object, then fill its foreign object
			// fields.
			formatter.format(factoryFormat, className, factoryNames[slot],
					className +" res = "+ className +".factory.create(rs);"
					+ bodies[slot].toString() + "\n\t\t\treturn res;");
		}

		// Static initializers run in textual order, so objectPool is declared after factory and
		// receives a factory that is already set.
		writer.append( "\tpublic static "+ CLASS_OBJECT_POOL +"<"+ className +"> objectPool"
				+ " = new "+ CLASS_OBJECT_POOL +"<>(factory);\n\n");

		// Each column becomes a public field of its Java type; a foreign column also gets a second
		// field, typed by the referenced class and named through getForeignColName.
		for (Column col : columns) {
			String colName = col.getName();
			String javaType = col.getType().getJavaType();
			writer.append("\tpublic "+ javaType +" "+ colName +";\n\n");
			if(col.isForeign()) {
				javaType = col.getForeignKey();
				writer.append("\tpublic "+ javaType +" "+ DatabaseHelper.getForeignColName(colName) +";\n\n");
			}
		}

		writer.append( "\t/** Should only be used for access to would-be-static methods. */\n");
		writer.append("\tpublic static final "+ className +" dummy = new "+ className +"();\n\n");
		writer.append("\tpublic "+ className +"() {}\n\n");

		// position is the 1-based JDBC column index, so reading by index assumes the result set
		// lists the columns in CREATE TABLE order.
		int position = 0;
		StringBuilder ctor1Args= new StringBuilder(), ctor1Ass = new StringBuilder();
		String ctor2Args = "ResultSet rs, boolean byIndex";
		StringBuilder ctor2Ass= new StringBuilder();
		for (Column col : columns) {
			position++;
			String colName = col.getName();
			ctor1Args.append(", "+ col.getType().getJavaType() +" "+ colName);
			ctor1Ass.append("\t\tthis."+ colName +" = "+ colName +";\n");

			String accessor = "rs."+ col.getType().getAccessor() +"("+ position +")";
			// A CHAR is read as a string and kept as the code of its first character.
			if (col.getType() == DataTypes.CHAR) {accessor = "(byte) "+ accessor +".charAt(0)";}
			ctor2Ass.append("\t\tthis."+ colName +" = byIndex?"+ accessor
					+":Col."+ colName +".get(rs,"+ col.getType().getJavaType() +".class);\n");
			// wasNull reports on the last read, so this check is emitted right after each column's
			// read to turn SQL NULL into null.
			ctor2Ass.append("\t\tif (rs.wasNull()) { "+colName+" = null; }\n");
		}
		// Every argument was prefixed with ", "; replacing the first character turns the leading
		// comma into a space.
		ctor1Args.replace(0, 1, " ");

		writer.append("\tpublic "+ className +"("+ ctor1Args +")"
						+" {\n"+ ctor1Ass +"\t}\n\n");
		// The ResultSet constructor delegates to fillFromDB, which holds the per-column reads and
		// can also refill an existing instance.
		writer.append("\tpublic "+ className +"(" + ctor2Args + ") throws SQLException"
						+ " {\n"+ "\t\tfillFromDB(rs, byIndex);\n\t}\n\n");
		writer.append( "\tpublic void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {\n"
								+ ctor2Ass +"\t}\n\n");

		// insertSmart takes one parameter, prefixed with "_", for each user-input column and
		// forwards them to the table's insertSmart after the consumer.
		int inputPosition = 0;
		writer.append( "\n\tpublic void insertSmart("+ CLASS_NS_CONSUMER +" qcOrNull");
		StringBuilder params = new StringBuilder(), args = new StringBuilder();
		for (Column col : columns) {
			++inputPosition;
			if(!col.isUserInput()) {continue;}
			String colName = col.getName();
			// Wrapping counts a column's position among all columns, not only user-input ones:
			// parameters break before positions 3, 7, 11 and arguments before 5, 11, 17. No break
			// is written when the column at that position is skipped.
			if((inputPosition - 3) % 4 == 0) {params.append("\n\t\t\t");}
			params.append(", "+ col.getType().getJavaType() +" _"+ colName);
			if((inputPosition - 5) % 6 == 0) {args.append("\n\t\t\t");}
			args.append(", _"+ colName);
		}
		writer.append(params.toString());
		writer.append(") throws SQLException {\n\t\tgetTable().insertSmart(qcOrNull");
		writer.append(args.toString());
		writer.append(");\n\t}\n\n");

		// get returns any column's field by its Col constant; a Col of another table falls to
		// default and gives null.
		writer.append("\t@Override\n\tpublic Object get(Col c) {\n\t\tswitch(c) {\n");
		for (Column col : columns) {
			String colName = col.getName();
			writer.append("\t\tcase "+ colName +"\t: return "+ colName +";\n");
		}
		writer.append("\t\tdefault\t: return null;\t\t}\n\t}\n\n");

		// getForeign returns the loaded foreign object only for foreign columns; every other Col
		// gives null.
		writer.append("\t@Override\n\tpublic Object getForeign(Col c) {\n\t\tswitch(c) {\n");
		for (Column col : columns) {
			if (!col.isForeign()) {continue;}
			String colName = col.getName();
			writer.append("\t\tcase "+ colName +"\t: return "+ DatabaseHelper.getForeignColName(colName) +";\n");
		}
		writer.append("\t\tdefault\t: return null;\t\t}\n\t}\n\n");

		writer.append( "\t@Override\n"
								+ "\tpublic "+ CLASS_TABLE_VIEW +" getTable() {\n"
								+ "\t\treturn table;\n"
								+ "\t}\n\n");

		writer.append( "\t@Override\n"
								+ "\tpublic List<"+ CLASS_COLUMN +"> getColumns() {\n"
								+ "\t\treturn columns;\n"
								+ "\t}\n\n");

		writer.append( "\t@Override\n"
								+ "\tpublic List<"+ CLASS_COL +"> getPrimary   () {\n"
								+ "\t\treturn primaryFields;\n"
								+ "\t}\n\n");

		writer.append( "\t@Override\n"
								+ "\tpublic List<"+ CLASS_COL +"> getMandatory () {\n"
								+ "\t\treturn mandatoryFields;\n"
								+ "\t}\n\n");

		writer.append( "\t@Override\n"
								+ "\tpublic List<"+ CLASS_COL +"> getUserInput () {\n"
								+ "\t\treturn userFields;\n"
								+ "\t}\n\n");

		// toString joins the fields with single spaces and wraps String fields in single quotes.
		writer.append("\t@Override\n\tpublic String toString() {\n\t\treturn ");
		boolean firstToString = true;
		lineLength = TAB_LENGTH*2;
		for (Column c : columns) {
			String type = c.getType().getJavaType();
			if(firstToString) {firstToString=false;}
			else              {writer.append("+\" \"+"); lineLength += 5;}
			// Wraps before a field name when the estimate plus a margin of 13 plus the name would
			// pass 80; the continuation line starts at column 12.
			if((lineLength + 13 + c.getName().length()) > MAX_LINE_LENGTH) {
				writer.append("\n\t\t\t"); lineLength = TAB_LENGTH*3;
			}
			if("String".equals(type)) {writer.append("\"'\"+");}
			writer.append(c.getName());
			if("String".equals(type)) {writer.append("+\"'\"");}
			lineLength += c.getName().length() + ("String".equals(type) ? 8 : 0);
		}
		writer.append(";\n\t}\n\n");


		writer.append("}");
		writer.close();
		outFile.setWritable(false);
	}

	/**
	 * Joins the items with no separator; an empty list gives an empty string.
	 */
	public static String concat(List<String> strings) {
		StringBuilder sb = new StringBuilder();
		for (String s : strings) {sb.append(s);}
		return sb.toString();
	}

	public static <E> String commaSeparated(Iterable<E> values) {return commaSeparated(values.iterator());}
	public static <E> String commaSeparated(Iterator<E> it) {return separatedString(it, ",");}
	public static <E> String separatedString(E[] array, String separator) {return separatedString(Arrays.asList(array).iterator(), separator);}
	/**
	 * Puts the separator before every item, then drops the first copy: a and b with "," give
	 * ",a,b", then "a,b"; no items give an empty string.
	 */
	public static <E> String separatedString(Iterator<E> it, String separator) {
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {sb.append(separator).append(it.next().toString());}
		return sb.length() == 0 ? "" : sb.substring(separator.length());
	}

	public ORMCreator() {
	}

	/**
	 * Capitalizes the first letter, then removes each underscore and uppercases the letter after
	 * it: "ligne_facture" becomes "LigneFacture".
	 */
	public static String getClassName(String dbName) {
		String className = dbName.substring(0,1).toUpperCase()+ dbName.substring(1);
		for (int i = 0; i < className.length(); i++) {
			if (className.charAt(i) == '_') {
				// Removing the underscore shifts the next letter into index i, so the loop moves
				// on from that uppercased letter.
				className = className.substring(0, i) + className.substring(i+1, i+2).toUpperCase() + className.substring(i+2);
			}
		}
		return className;
	}
}
