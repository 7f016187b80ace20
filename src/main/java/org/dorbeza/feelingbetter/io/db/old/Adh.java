/*
 * Imports an XML export of member rows into the database. readXML parses each "row" element and
 * maps each child tag onto a Headers constant. It cleans each value by repairing accents and
 * normalizing titles. When migrating, it passes each row to migrate, which builds one INSERT per
 * destination table, runs the person insert, then runs the pupil insert with the generated person
 * key bound as its first parameter and commits. establishConnection must run before any row is
 * migrated, since it sets the static db and statement that migrate uses; endMigrate commits once
 * the loop ends.
 */
package org.dorbeza.feelingbetter.io.db.old;

import com.mysql.jdbc.MysqlDataTruncation;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Adh
{

    /**
     * ERRORS_ONLY silences per-row logging; STATEMENTS also logs the SQL and row separators;
     * ALL_INFO adds every field, each replacement and the summary statistics.
     */
    public enum Debug
    {
        ERRORS_ONLY,
        STATEMENTS,
        ALL_INFO
    }

    /**
     * Each constant name must match an XML child tag exactly, because readXML resolves tags with
     * valueOf. Constants built with a table and column are copied into that table's INSERT; the
     * no-argument ones keep null targets and migrate skips them.
     */
    enum Headers
    {
        __null,
        ID,
        Civilite("personne", "civilite"),
        Nom("personne", "nom"),
        Prenom("personne", "prenom"),
        Date_Naiss("personne", "naissance"),
        NomPrenom,
        CODE("personne", "id_personne"),
        Adresse("personne", "adresse"),
        Complement("personne", "complement"),
        CP("personne", "code_postal"),
        Ville("personne", "ville"),
        Appt,
        Tel_Port("personne", "tel_portable"),
        Tel_Dom("personne", "tel_domicile"),
        Tel_Bou("personne", "tel_travail"),
        E_mail("personne", "email"),
        Date_Entree("personne", "ctime"),
        Notes("personne", "notes"),
        Profession,
        LieuTrav,
        Competiteur("eleve", "competiteur"),
        Certif_Medic("eleve", "certif_medic"),
        PARENT_ID,
        PARENT_CODE,
        PARENT_NOMP,
        Photo,
        Niveau,
        Session,
        CT_TotVers,
        CT_Diff,
        CT_TotAchats,
        CT_Etat,
        I_AdhSession,
        I_AnPreced,
        I_Complete,
        R,
        ETAT,
        Date_Readh,
        Type_Public,
        DateMaj("eleve", "mtime");

        /**
         * Both stay null for headers that are not migrated, and migrate tests dest_column for null
         * to skip them.
         */
        String dest_table;
        String dest_column;

        Headers(String dest_table, String dest_column) {
            this.dest_table = dest_table;
            this.dest_column = dest_column;
        }

        Headers()
        {

        }
    }

    private static final String ID_PERSONNE = "id_personne";

    /**
     * The header whose value is the row's code: parsed as a number to delete an existing person
     * before reinsertion, and shown in logs.
     */
    private static final Adh.Headers ID_HEADERS = Headers.CODE;

    private boolean migrate;
    private Debug debug;
    private boolean stopOnError;
    /**
     * When true, a row whose code parses as a non-negative integer first deletes that person; when
     * false, integrity constraint failures are skipped without being recorded.
     */
    private boolean overwriteExistingData = true;

    /**
     * An ordered list of description and exception pairs, so the same description can appear more
     * than once, unlike in a map.
     */
    public static class ExceptionList extends ArrayList<Map.Entry<String, Exception>>
    {

        public void put(String desc, Exception e)
        {
            add(new AbstractMap.SimpleEntry<String, Exception>(desc, e));
        }

        /**
         * Callers must check that the list is not empty, since get(0) throws on an empty list.
         */
        public String getFirstExceptionMessage()
        {
            return get(0).getKey() + ": " + get(0).getValue().getMessage();
        }
    }

    /**
     * Shared by every readXML call on this instance, so errors from several imports add up rather
     * than reset.
     */
    ExceptionList errors = new ExceptionList();

    public Adh(boolean migrate, Debug debug, boolean stopOnError, boolean overwriteExistingData)
    {
        this.migrate = migrate;
        this.debug = debug;
        this.stopOnError = stopOnError;
        this.overwriteExistingData = overwriteExistingData;
    }

    /**
     * With stopOnError, any exception is wrapped in a RuntimeException, including one already
     * thrown by migrate. Without it, parse, I/O, configuration and SQL failures are logged and
     * recorded with a short description, but runtime exceptions such as an unknown tag still
     * propagate.
     */
    public ExceptionList safeReadXML(File input)
    {
        if (stopOnError) {
            // will bubble up exception to caller
            try {
                readXML(input);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                readXML(input);
            }
            catch (SAXParseException e) {
                UIHelper.logger.logError("", e);
                errors.put("Fatal I/O error parsing line " + getSAXParseLine(e) + " in " + e.getSystemId(), e);
            }
            catch (SAXException e) {
                UIHelper.logger.logError("", e);
                errors.put("Fatal I/O error", e);
            }
            catch (IOException e) {
                UIHelper.logger.logError("", e);
                errors.put("Fatal I/O error", e);
            }
            catch (ParserConfigurationException e) {
                UIHelper.logger.logError("", e);
                errors.put("Fatal I/O error", e);
            }
            catch (SQLException e) {
                UIHelper.logger.logError("", e);
                errors.put("Fatal DB error", e);
            }
        }

        UIHelper.logger.log("Import finished, errorCount=" + errors.size());

        return errors;
    }

    /**
     * The argument must be a SAXParseException; any other type fails the cast with a
     * ClassCastException.
     */
    public static int getSAXParseLine(Exception e)
    {
        return ((SAXParseException) e).getLineNumber();
    }


    /**
     * Returns the same shared errors list, with checked failures thrown straight to the caller
     * instead of being recorded.
     */
    public ExceptionList readXML(File input) throws SQLException, ParserConfigurationException, SAXException,
            IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // no external entities or DTDs are resolved from the input file
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder docBuilder;
        docBuilder = dbf.newDocumentBuilder();

        Document doc = docBuilder.parse(input);
        // normalize merges adjacent text nodes, so reading only the first child below still gets a
        // whole field value.
        doc.getDocumentElement().normalize();
        if (debug == Debug.ALL_INFO) {
            UIHelper.logger.log("Root node : " + doc.getDocumentElement().getNodeName());
        }

        // getElementsByTagName searches all descendants in document order, so row elements at any
        // depth are imported.
        final NodeList rows = doc.getElementsByTagName("row");
        final int rowCount = rows.getLength();

        UIHelper.logger.log("Beginning import of " + rowCount + " rows from " + input + " into database.");

        // Stats
        int adhs = 0;
        final HashMap<Adh.Headers, Integer> counters = new HashMap<Headers, Integer>();
        final Set<String> list_CT_Etat = new HashSet<String>();
        final Set<String> list_Niveau = new HashSet<String>();
        final ArrayList<String> list_Type_Public = new ArrayList<String>();

        // Opened once before the loop because migrate runs per row and depends on the static
        // statement set here.
        if (migrate) {
            establishConnection();
        }

        for (int i = 0; i < rowCount; i++) {

            final Node row = rows.item(i);

            if (row.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final Element elt = (Element) row;
            final NodeList details = elt.getChildNodes();
            // Keyed by header, so if a tag repeats within one row, only its last value is kept.
            final HashMap<Headers, String> rowValues = new HashMap<Headers, String>();

            for (int j = 0; j < details.getLength(); j++) {

                final Node detail = details.item(j);
                // the whitespace between the child elements has no header
                if (detail.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                // valueOf throws IllegalArgumentException for a tag with no matching constant,
                // which stops the whole import.
                Headers name = Headers.valueOf(detail.getNodeName());
                // Only the first child node is read: "<Nom>Dupont</Nom>" gives "Dupont", while
                // "<Nom/>" gives null.
                final String badValue = detail.hasChildNodes() ? detail.getFirstChild().getNodeValue() : null; // an empty element has no value
                String value = AccentReplace.replaceBadAccents(name, badValue);

                // The title is normalized after the accent repair, and null values are skipped
                // because formatCivilite calls methods on its argument.
                if (name == Headers.Civilite && value != null) {
                    value = formatCivilite(value);
                }

                if (name == null) {
                    name = Headers.__null;
                }

                rowValues.put(name, value);

                if (debug == Debug.ALL_INFO) {
                    // This compares references, so any returned string object other than the input
                    // counts as a replacement, even if its text is equal.
                    if (value != badValue) {
                        UIHelper.logger.log("-- Replaced " + badValue + " by " + value);
                    }


                    final Integer counter = counters.get(name);
                    counters.put(name, counter == null ? 0 : 1+counter);

                    // Statistics are gathered only at ALL_INFO. adhs counts ID elements, and
                    // Type_Public values are kept as a list with duplicates, while Niveau and
                    // CT_Etat keep only distinct values.
                    switch (name) {
                        case ID:
                        adhs++;
                        break;
                        case Niveau:
                        list_Niveau.add(value);
                        break;
                        case CT_Etat:
                        list_CT_Etat.add(value);
                        break;
                        case Type_Public:
                        list_Type_Public.add(value);
                        break;
                        default:
                        break;
                    }

                    if (name != Headers.Photo) {
                        UIHelper.logger.log(name.toString() +  " : " + value);
                    }
                }

            } // details

            // Each row is written as soon as its fields are read, so rows before a failing one are
            // already in the database.
            if (migrate) {
                // TODO make rowValues an anonymous tuple that can be used as-it in migrate
                migrate(rowValues);
            }

            if (debug != Debug.ERRORS_ONLY) {
                UIHelper.logger.log("\n_________________________\n");
            }

        } // rows

        if (debug == Debug.ALL_INFO) {
            for (Map.Entry<Adh.Headers, Integer> e : counters.entrySet()) {
                UIHelper.logger.log(e.getKey() + ":" + e.getValue());
            }
            UIHelper.logger.log("adhs=" + adhs);
            UIHelper.logger.log("list_CT_Etat:" + Arrays.toString(list_CT_Etat.toArray()));
            UIHelper.logger.log("list_Niveau:" + Arrays.toString(list_Niveau.toArray()));
            UIHelper.logger.log("list_Type_Public:" + Arrays.toString(list_Type_Public.toArray()));
        }

        // This final commit also covers work that no per-row commit reached, such as a person
        // insert that got no id for its pupil row.
        if (migrate) {
            endMigrate();
        }

        return errors;
    }

    /**
     * Maps a free-form title to Mr, Mme or Mlle, returns null for entries that are not a personal
     * title and returns anything else unchanged. Tests run in order: "Mme" matches the "Mm"
     * prefix, "MLLE" gives "Mlle", "M.Mme" passes every prefix test and reaches its exact match,
     * giving null, and "Madame" comes back as is.
     */
    private static String formatCivilite(String v)
    {
        // The slash test comes first, so a combined title such as "Mme/Mr" gives null instead of
        // matching the "Mm" prefix.
        if (v.contains("/")) {
            return null;
        }
        // The exact "M" must be tested before the length guard, which would otherwise reject it as
        // too short.
        if ("M".equalsIgnoreCase(v) || "M.".equalsIgnoreCase(v)) {
            return "Mr";
        }
        if (v.length() < 2) {
            return null;
        }
        if ("Mm".equalsIgnoreCase(v.substring(0, 2))) {
            return "Mme";
        }
        if ("Me".equalsIgnoreCase(v.substring(0, 2))) {
            return "Mme";
        }
        if ("Ms".equalsIgnoreCase(v.substring(0, 2))) {
            return "Mme";
        }
        if ("Ml".equalsIgnoreCase(v.substring(0, 2))) {
            return "Mlle";
        }
        if ("Mr".equalsIgnoreCase(v.substring(0, 2))) {
            return "Mr";
        }
        if ("ECOLE".equalsIgnoreCase(v)) {
            return null;
        }
        if ("41".equalsIgnoreCase(v)) {
            return null;
        }
        if ("Ass.".equalsIgnoreCase(v)) {
            return null;
        }
        if ("Assoc".equalsIgnoreCase(v)) {
            return null;
        }
        if ("M.Mme".equalsIgnoreCase(v)) {
            return null;
        }
        return v;
    }

    /**
     * Groups a row's values by destination table into matching column and value lists, then builds
     * one INSERT per table. HashMap order makes the column order vary, but each column and its
     * value are appended in the same step, so they stay aligned.
     */
    private void migrate(HashMap<Headers, String> rowValues)
    {
        final HashMap<String, StringBuffer> columnNames = new HashMap<String, StringBuffer>();
        final HashMap<String, StringBuffer> values = new HashMap<String, StringBuffer>();
        final HashMap<String, StringBuffer> queries = new HashMap<String, StringBuffer>();

        for (Map.Entry<Headers, String> e : rowValues.entrySet()) {
            final String dest_column = e.getKey().dest_column;
            final String dest_table = e.getKey().dest_table;

            if (dest_column == null) {
                continue; // TODO also populate other tables
            }

            StringBuffer cols = columnNames.get(dest_table);
            StringBuffer vals = values.get(dest_table);
            if (cols == null) {
                cols = new StringBuffer();
                vals = new StringBuffer();
                // eleve rows get the person id as their first, bound parameter
                if ("eleve".equals(dest_table)) {
                    cols.append(ID_PERSONNE + ",");
                    vals.append("?,");
                }
                columnNames.put(dest_table, cols);
                values.put(dest_table, vals);
            }
            cols.append(dest_column + ",");

            // "True" and "False" in any case are written unquoted, so the database reads them as
            // boolean keywords instead of strings.
            if ("False".equalsIgnoreCase(e.getValue()) || "True".equalsIgnoreCase(e.getValue())) {
                vals.append(e.getValue() + ",");
            } else {
                // FIXME escape with mysql instead of java code?
                // TODO use addBatch instead of execute so as to be able to pass data already escaped to the driver
                final String quotedValue =  e.getValue() == null ? null : "'" + e.getValue().replace("\\", "\\\\").replaceAll("'", Matcher.quoteReplacement("\\'")) + "'";
                // Backslashes are doubled before quotes are escaped, so O'Neil becomes 'O\'Neil';
                // a null value is appended as the bare word null and inserts SQL NULL.
                vals.append(quotedValue + ",");
            }
        }

        for (Map.Entry<String, StringBuffer> e : columnNames.entrySet()) {
            final String tableName = e.getKey();
            final StringBuffer cols = e.getValue();
            final StringBuffer vals = values.get(e.getKey());
            // deleteCharAt removes the trailing comma in place; the toString result is unused.
            cols.deleteCharAt(cols.length() - 1).toString();
            vals.deleteCharAt(vals.length() - 1).toString();


            final StringBuffer sql = new StringBuffer()
                    .append("INSERT INTO ").append(tableName)
                    .append(" (").append(cols).append(") ")
                    .append("VALUES (").append(vals).append(")");

            queries.put(tableName, sql); // TODO directly write to buffer
        }

        // a row without pupil columns still makes its person a pupil; one without person columns fails on the required names
        final StringBuffer persQuery = queries.get("personne"), elQuery = queries.get("eleve");
        // The code travels with the queries so an existing person can be deleted first; the
        // default pupil query keeps the single placeholder the key is bound to.
        migrate(rowValues.get(ID_HEADERS), persQuery == null ? "INSERT INTO personne () VALUES ()" : persQuery.toString(),
                elQuery == null ? "INSERT INTO eleve (" + ID_PERSONNE + ") VALUES (?)" : elQuery.toString()); // TODO genericize
    }


    // FIXME use swing dialogs
    private static String dbLocation = "jdbc:mysql://localhost:3306";
    /**
     * These settings are used only when DatabaseHelper has no connection yet.
     */
    private static String dbUserName = "root";
    private static String dbPassword = "DB_PASSWORD";

    /**
     * Static, so every Adh instance shares the connection and statement that establishConnection
     * sets.
     */
    private static DatabaseHelper db;
    private static Statement statement;
    /**
     * Replaced for each delete and each pupil insert.
     */
    private static PreparedStatement preparedStatement;

    /**
     * Reuses a connection that DatabaseHelper already holds and opens one only when it has none.
     */
    public static void establishConnection() throws SQLException
    {
        if(DatabaseHelper.get()==null){
            DatabaseHelper.connect(dbLocation, dbUserName, dbPassword, false);
        }
        db = DatabaseHelper.get();
        statement = db.createStatement();
    }

    /**
     * Runs the optional delete, the person insert and the pupil insert, then commits. On an SQL
     * failure it rolls back the row so that none of its partial work is committed with the next
     * row, then records the error or rethrows it.
     */
    private void migrate(String code, String persQuery, String elQuery)
    {
        try {
            // TODO write in big chunks
            int id = -1;
            try {
                // A missing or non-numeric code throws NumberFormatException and leaves id at -1,
                // which skips the delete.
                id = Integer.valueOf(code);
            }
            catch (NumberFormatException e) {

            }

            // For example, code "42" deletes person 42 before reinserting it; a negative or
            // unparsed code never deletes anything.
            if (id >= 0 && overwriteExistingData) {
                preparedStatement = db.prepareStatement("DELETE FROM personne WHERE id_personne = ?");
                preparedStatement.setInt(1, id);
                final int affected = preparedStatement.executeUpdate();
                if (debug != Debug.ERRORS_ONLY) {
                    UIHelper.logger.log("deleted " + affected + " rows");
                }

            }

            if (debug != Debug.ERRORS_ONLY) {
                UIHelper.logger.log("Execute 1st query : " + persQuery);
            }
            statement.execute(persQuery, Statement.RETURN_GENERATED_KEYS);
            final ResultSet gKeys = statement.getGeneratedKeys();

            // A generated key replaces the id taken from the code; if there is none, the parsed
            // code, if any, is bound into the pupil row.
            if(gKeys.next()){
                id =  gKeys.getInt(1);
                if (debug != Debug.ERRORS_ONLY) {
                    UIHelper.logger.log("Got generated insert_id=" + id + " for " + ID_HEADERS + " " + code);
                }
            }

            // When neither the code nor the insert gave an id, the pupil insert and this row's
            // commit are skipped.
            if (id != -1) {

                preparedStatement = db.prepareStatement(elQuery);
                preparedStatement.setInt(1, id);

                if (debug != Debug.ERRORS_ONLY) {
                    UIHelper.logger.log("Execute 2nd query for id " + code + " : " + elQuery);
                }
                preparedStatement.execute();
                db.commit();
            }
        }
        catch (SQLException e) {
            // When not overwriting, a constraint violation means the row is already present, and
            // the method returns before rollback or recording.
            if (!overwriteExistingData) {
                if (e instanceof MySQLIntegrityConstraintViolationException) {
                    return;
                }
            }
            String desc = "Non-fatal error executing " + persQuery + " | " + elQuery;
            boolean ignored = false;
            // Data truncation is marked as ignored: it is still recorded when stopOnError is
            // false, but never ends the import when it is true.
            if (e instanceof MysqlDataTruncation) {
                desc = "Ignored " + e.getMessage();
                ignored = true;
            }
            UIHelper.logger.logError(desc, e);
            // FIXME log rows
            // the row's delete, or its person without the pupil, must not be committed with the next row
            try {
                db.rollback();
            }
            catch (SQLException e1) {
                UIHelper.logger.logError("on rollback", e1);
            }
            // Without stopOnError the error is collected and the import goes on; with it, any
            // error other than truncation ends the import.
            if (!stopOnError) {
                errors.put(desc, e);
            }
            else if (!ignored) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Commits through whatever connection DatabaseHelper holds at the end of the import.
     */
    private static void endMigrate() throws SQLException {
        DatabaseHelper.get().commit();
    }


}
