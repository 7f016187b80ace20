/*
 * Maps each enum constant to a database table of the same name and builds that table's SQL from
 * column metadata read with MySQL's SHOW COLUMNS. Each constant carries a short alias, a French
 * label opening with an article, a base SELECT and a list of tables to notify on change. The
 * generated texts (smart select, detail select, insert, delete) are cached in per-constant fields
 * on first successful build. Deletes, updates and fire calls send a QueryTableEvent to the
 * registered listeners, then forward the same event to each trigger table. The two nested enums
 * swap the article in a label.
 */
package org.dorbeza.feelingbetter.io.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.EventListenerList;

import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Each constant's name() is written verbatim as the table name in every generated statement, so
 * renaming a constant changes the table it queries.
 */
public enum TableView
{
    personne ( "p", "cette Personne" ),
    /**
     * personne is joined once as the main row, then three more times under the aliases parrain,
     * conjoint and parent; LEFT JOIN keeps élève rows whose id_parrain, id_conjoint or id_parent
     * matches nothing.
     */
    eleve ( "e", "cet Élève", "SELECT * FROM " + personne + " p JOIN table_name e USING (id_personne)" +
                                " LEFT JOIN " + personne + " parrain  ON e.id_parrain  = parrain.id_personne" +
                                " LEFT JOIN " + personne + " conjoint ON e.id_conjoint = conjoint.id_personne" +
                                " LEFT JOIN " + personne + " parent   ON e.id_parent   = parent.id_personne"),
    produit_desc ( "d", "ce Produit" ),
    /**
     * produit_desc gets no alias here, and the shared id_produit column is merged by USING.
     */
    package_desc ( "k", "ce Forfait/Carte", "SELECT * FROM " + produit_desc + " JOIN table_name USING (id_produit)" ),

    /**
     * Changes here are also announced to personne's listeners through the trailing trigger
     * argument.
     */
    paiement ( "m", "ce Paiement", "SELECT p.id_paiement AS 'id', p.montant AS 'Montant', p.type AS 'Type', p.quoi AS 'Quoi', p.ctime AS 'Date' " +
            "FROM paiement p",
            personne),
    /**
     * The Réductions column with prix 200 and montant 150 gives 100*(1-150/200) = 25, shown as
     * "25% : " followed by d.reductions. Events fired on achat reach personne and paiement too.
     */
    achat ( "h", "cet Achat", "SELECT "
                    + "d.id_achat AS 'id', "
                    + "p.nom_produit AS 'Nom', "
                    + "p.debut AS 'Débute le', "
                    + "p.fin AS 'Finit le', "
                    + "CONCAT(ROUND(100*(1-(d.montant/p.prix)),0),'% : ', d.reductions) AS 'Réductions', "
                    + "montant AS 'À payer' "
            + "FROM table_name d JOIN " + produit_desc.name() + " p USING (id_produit)",
        personne, paiement  ),

    reduction ( "r", "cette Réduction" ),
    categorie ( "g", "cette Catégorie" ),
    discipline ( "y", "cette Discipline" ),
    professeur ( "f", "ce Prof" ),
    stage ( "j", "ce Stage"),
    cours ( "c", "ce Cours" ),
    /**
     * The label opens with "cett ", the fourth REF word, so the MascFem_ConsVoy lookups map it by
     * that slot; CE turns it into "cette Altération de cours".
     */
    cours_modif ( "i", "cett Altération de cours" ),
    presence ( "n", "cette Présence" ),
    locataire ( "o", "ce Locataire" ),
    salle ( "s", "cette Salle" ),
    /**
     * Events fired on location are forwarded to personne.
     */
    location ( "l", "cette Location", personne ),
    pres_location ( "z", "cette Présence (loc)" ),
    devis ( "v", "ce Devis" ),
    facture ( "u", "cette Facture" ),
    feelingversion ( "w", "cette Version" ),

    ;

    /**
     * toString yields the same four words as REF, in REF's slot order; isF and isV read the first
     * and second letters of the constant's name.
     */
    public enum MFCV
    {
        MC ("ce "), FC ("cette "), MV ("cet "), FV ("cett ");
        
        private String ref;
        
        MFCV( String ref )
        {
            this.ref = ref;
        }
        
        @Override
        public String toString()
        {
            return ref;
        }
        
        public boolean isF()
        {
            // True for FC and FV.
            return name().charAt(0) == 'F';
        }
        
        public boolean isV()
        {
            // True for MV and FV.
            return name().charAt(1) == 'V';
        }
        
        
    }
    
    /**
     * Each constant holds one word per slot in REF's order; replace swaps the REF word of a slot
     * for this constant's word at the same index.
     */
    public enum MascFem_ConsVoy
    {
        REF ("ce ", "cette ", "cet ", "cett "),
        CE ("ce ", "cette ", "cet ", "cette "),
        LE ("le ", "la ", "l'", "l'"),
        UN ("un ", "une ", "un ", "une "),
        CES ("ces ", "ces ", "ces ", "ces "),
        LES ("les ", "les ", "les ", "les "),
        DES ("des ", "des ", "des ", "des ");
        
        private String[] variants;
        
        private MascFem_ConsVoy( String mc, String fc, String mv, String fv )
        {
            variants = new String[]{ mc, fc, mv, fv };
        }
        
        /**
         * LE.replace("cette Personne"): slot 0 finds no "ce " because "cette" continues with t,
         * slot 1 matches and gives "la Personne". The closing \b needs a word character right
         * after the space, so a word at the very end of the input is not replaced.
         */
        public String replace ( String X )
        {
            String res = X;
            
            for ( int i = 0; i < REF.variants.length; i++ )
            {
                res = res.replaceAll("\\b"+REF.variants[i]+"\\b", variants[i]); // "\\b" creates regexes for boundaries.
            }
            
            return res;
        }
        
        public String replace ( MFCV X )
        {
            return replace( X.toString() );
        }
    }
    
    /**
     * SQL alias used to prefix columns in the smart queries; a null alias falls back to the first
     * three letters of name().
     */
    String alias;
    /**
     * Label opening with one of the REF words; getUserFriendly() cuts at the first space to drop
     * that word.
     */
    String userFriendly;

    /**
     * Base SELECT with every "table_name" already replaced by name().
     */
    String selectQuery;

    /**
     * fireTableChanged recurses into each of these with no visited set, so the links must not form
     * a cycle.
     */
    TableView[] triggerTables;
    
    /**
     * Defaults chain down: null alias, then the label "table_name", which the main constructor
     * turns into the capitalised name, then "SELECT * FROM table_name".
     */
    TableView ()
    {
        this ( null );
    }
    
    TableView ( String alias )
    {
        this( alias, "table_name" );
    }
    
    TableView ( String alias, String userFriendly, TableView... triggerTables )
    {
        this( alias, userFriendly, "SELECT * FROM table_name", triggerTables );
    }
    
    /**
     * name() is usable here because the Enum superclass constructor has set it before this body
     * runs.
     */
    TableView(String alias, String userFriendly, String selectQuery, TableView... triggerTables)
    {
        this.alias = alias == null ? name().substring(0,3) : alias;
        this.userFriendly = userFriendly.replaceAll("table_name", autoUserFriendly());
        this.triggerTables = triggerTables;
        
        setQuery(selectQuery);
    }
    
    public String getAlias ()
    {
        return alias;
    }
    
    private String autoUserFriendly()
    {
        String s = name();
        // For eleve this gives "Eleve".
        return s.substring(0,1).toUpperCase() + s.substring(1);
    }
    
    public String getUserFriendly ()
    {  
        // Keeps the leading space: "cette Personne" gives " Personne". A label without a space
        // makes indexOf return -1 and substring throw.
        return userFriendly.substring(userFriendly.indexOf(' '));
    }
    
    public String getUserFriendly( MascFem_ConsVoy mfcv )
    {
        // For salle, LE gives "la Salle".
        return mfcv.replace( userFriendly );
    }
    
    
    
    private void setQuery ( String selectQuery )
    {
        // replaceAll takes a regex, but "table_name" holds no metacharacters, so it is matched
        // literally.
        this.selectQuery = selectQuery.replaceAll("table_name", name());
    }
    
    public String getSelectQ ()
    {
        return selectQuery;
    }
    
    /**
     * Automatically creates a Selection Query that attempts to get unique lines from the table.
     * It will select rows with primary key = ?
     */
    private Datasource.Select detailQ;
    
    /**
     * Lazily built; on SQLException the field stays null, so the next call tries again instead of
     * caching the failure.
     */
    public Datasource.Select getDetailQ ()
    {
        if ( detailQ == null )
        {
            try
            {
                // Called for its side effect of filling primaryColumnsRaw, which the next
                // statement reads.
                getPrimaryColumnsRaw();
                detailQ = new Datasource.SimpleSelect( this.name()+"Details" ,
                    "SELECT * FROM " + this.name() + " WHERE " + ORMCreator.separatedString(primaryColumnsRaw, "=? AND ") + "=?" );
            }
            catch ( SQLException e )
            {
                UIHelper.logger.logError( "Couldn't build details query for "+this.name(), null );
                return null;
            }
        }
                
        return detailQ;
    }
    
    private Datasource.Select detailSmartQ;
    
    /**
     * Uses an empty join array, so the query covers this table alone, LEFT JOIN never being
     * emitted; a null from a failed build is not kept and is retried next time.
     */
    public Datasource.Select getDetailSmartQ ()
    {
        if ( detailSmartQ == null )
        {
            detailSmartQ = getDetailCustomQ( new String[0] );
        }
                
        return detailSmartQ;
    }
    
    public Datasource.Select getDetailCustomQ( String join, TableView othTable )
    {
        return getDetailCustomQ( new String[]{join}, othTable );
    }
    
    /**
     * join[i] says how tables[i] attaches and needs at least tables.length entries; the WHERE
     * names this table's key columns without the alias prefix, and the caller supplies one value
     * per key in getPrimaryColumnsRaw order.
     */
    public Datasource.Select getDetailCustomQ( String[] join, TableView... tables )
    {
        try
        {
            getPrimaryColumnsRaw();
            
            // This table goes first so selectSmartQuery makes it the FROM table, with the others
            // joined after it.
            TableView[] t = new TableView[tables.length+1];
            
            t[0] = this;          
            System.arraycopy( tables, 0, t, 1, tables.length );
            
            // true selects LEFT JOIN, so a detail row is returned even when a joined table has no
            // match.
            return new Datasource.SimpleSelect( this.name()+"DetailsSmart",
                    selectSmartQuery(true, join, t) +" WHERE " + ORMCreator.separatedString(primaryColumnsRaw, "=? AND ") + "=?" );
        }
        catch ( SQLException e )
        {
            UIHelper.logger.logError( "Couldn't build details query for "+this.name(), null );
            return null;
        }
    }
    
    private String selectSmartQuery = null;
    
    /**
     * Queries that can be used to facilitate access and human-read of the underlying data.
     */
    public String getSmartQ ()
    {
        // A failed build returns "" without caching it, so the next call retries.
        if ( selectSmartQuery == null )
        {
            try
            {
                // With a single table the join argument is never read.
                selectSmartQuery = selectSmartQuery("", this );
            }
            catch ( SQLException e )
            {
                UIHelper.logger.logError( "Couldn't build smart query for "+this.name(), null );
                return "";
            }
        }

        return selectSmartQuery;
    }
    
    
    public ResultSet selectSmart() throws SQLException
    {
        // Runs the cached smart query each call through DatabaseHelper as a SELECT, passing name()
        // along with the text.
        return DatabaseHelper.get().executePrepared(DatabaseHelper.StatementType.SELECT, name(), getSmartQ() ).executeQuery();
    }

    /**
     * Column count cached for insertGeneric; 0 means not fetched yet.
     */
    int columns = 0; 
    
    /**
     * Returns the parameter set without running it; the caller submits it. The statement names no
     * columns, so params must give a value for every column in table order, auto-increment ones
     * included.
     */
    public QueryParams.NonSelectParams insertGeneric( Object... params ) throws SQLException
    {
        // The placeholder text is built once; later calls reuse insertQuery and do not look at
        // columns again.
        if(insertQuery == null){
            if(columns == 0){
                columns = getTableColumnCount();
            }
            insertGenericQuery(columns);
        }
        return insertImpl( name()+"InsertGen", insertQuery, params );
    }
    
    public void insertGeneric( QueryConsumer.NonSelectConsumer qc, Object... params ) throws SQLException
    {
        if(insertQuery == null){
            if(columns == 0){
                columns = getTableColumnCount();
            }
            insertGenericQuery(columns);
        }
        insertImpl( qc, name()+"InsertGen", insertQuery, params );
    }
    
    /**
     * Only wraps query and params; nothing is executed here.
     */
    public static QueryParams.NonSelectParams insertImpl( String name, String query, Object... params )
    {
        QueryParams.NonSelectParams qs = new QueryParams.NonSelectParams( new Datasource.SimpleInsert( name, query ), params );
        
        return qs;
    }
    
    /*
     * Executes Non-Select queries, by default notifying the consumer defined by this TableView.
     */
    public void insertImpl( QueryConsumer.NonSelectConsumer qc, String name, String query, Object... params )
    {
        QueryParams<Integer> qp = new QueryParams<>( new Datasource.SimpleInsert( name, query ), params );
        
        // With no consumer given, this TableView is handed to submit instead.
        if( qc != null )
        {
            qp.submit(qc);
        }
        else
        {
            qp.submit(this);
        }
    }
    
    /**
     * Generic INSERT with one placeholder per table column, built on first use.
     */
    String insertQuery = null;
    
    private void insertGenericQuery( int columnsCount )
    {
        // For 3 columns the loop adds "?," twice and the tail "?)", giving "INSERT INTO t
        // VALUES(?,?,?)"; a count of 0 still yields one placeholder.
        insertQuery = "INSERT INTO "+name() + " VALUES(";
        
        for ( int i = 0; i < columnsCount - 1; i++ )
        {
            insertQuery += "?,";
        }
        
        insertQuery += "?)";
    }
    
    public int getTableColumnCount() throws SQLException
    {
        // Takes the first column of the first row, or 0 when the result is empty.
        ResultSet rs = Query.columnCount.select(this.name());
        if (rs.next()){
            return rs.getInt(1);
        }
        return 0;
    }
    
    /**
     * primaryColumns holds bare key names; primaryColumnsAliased holds the same keys in the
     * alias-prefixed, labelled form selectSmartQuery writes.
     */
    private String[] primaryColumns, primaryColumnsAliased;
    private String insertSmartQuery = null;
    private String[] selectColumns;
    /**
     * Fills both key arrays once; an SQLException is logged and leaves them null, so the next call
     * retries.
     */
    public void retrievePrimaryColumns()
    {
            try
        {
            
            if ( primaryColumns == null )
            {                       
                ResultSet rsP = primaryColumnsQuery();

                primaryColumns = columnsString( rsP );
                // Reusing rsP works because each helper starts with last() and beforeFirst() and
                // so rewinds it.
                primaryColumnsAliased = columnsSelectString( alias, rsP);
            
            }
        }
        catch ( SQLException e )
        {
            UIHelper.logger.logError( "" + DatabaseHelper.get().decodeError(e), e );
        }
    }
    /**
     * Key columns are loaded first because selectSmartQuery reads primaryColumnsAliased right
     * after calling this.
     */
    public String[] selectSmartColums() throws SQLException
    {
        retrievePrimaryColumns();
        
        if ( selectColumns == null )
        {
            ResultSet rs = Query.columnsSelect.select(name());

            selectColumns = columnsSelectString( alias, rs);                    
        }
        
        return selectColumns;
    }
    
    /**
     * The row count comes from last() and getRow(), which JDBC allows only on scrollable result
     * sets; an empty result gives a zero-length array.
     */
    private static String[] columnsString ( ResultSet rs ) throws SQLException
    {      
        rs.last();
        int rowCount = rs.getRow();
        rs.beforeFirst();

        
        String[] selectStr = new String[rowCount];
        
        int i = 0;
        while( rs.next() )
        {
            String colName = rs.getString( 1 );
            
            selectStr[i++] = colName;
        }
        
        return selectStr;
    }
    
    private static String[] columnsSelectString ( String alias, ResultSet rs) throws SQLException
    {      
        rs.last();
        int rowCount = rs.getRow();
        rs.beforeFirst();

        
        String[] selectStr = new String[rowCount];
        
        int i = 0;
        while( rs.next() )
        {
            String colName = rs.getString( 1 );
            
            String s = columnAsUserFriendly( alias, colName );
            selectStr[i++] = s;
        }
        
        return selectStr;
    }
    
    /**
     * The label comes from the Col constant whose name equals colName; alias, name and label are
     * then combined by Col.aliasColumnAs.
     */
    private static String columnAsUserFriendly ( String alias, String colName  )
    {
        String label;
        
        try
        {
            // valueOf throws IllegalArgumentException when no Col constant has exactly this name;
            // that case is logged below and the raw name becomes the label.
            label = Col.valueOf(colName).getUserFriendly();
        }
        catch ( Exception e )
        {               
            UIHelper.logger.logError("Table column not found: "+colName, e);
            
            label = colName;
        }
 
        return Col.aliasColumnAs(alias, colName, label );
    }
    
    /**
     * For achat this gives "achat AS h".
     */
    public String as ()
    {
        return this.name() + " AS " + alias;
    }
    
    /**
     * Keeps the caller's order and skips key and foreign columns when the matching flag is set.
     */
    public String buildQuery ( List<Column> displayColumns, boolean excludePri, boolean excludeForeign )
    {
        StringBuilder sb = new StringBuilder();
        
        for ( Column c : displayColumns )
        {
            if ( excludePri && c.isPrimary() )
            {
                continue;
            }
            if ( excludeForeign && c.isForeign() )
            {
                continue;
            }
            
            sb.append(",").append(c.getCol().as( alias ));
        }
        
        // Drops the leading comma; if no column survives, sb is empty and substring(1) throws.
        return sb.substring(1);
    }
    
    public static String selectSmartQuery( String join, TableView... tables ) throws SQLException
    {
        return selectSmartQuery( new Object[]{join}, tables );
    }
    
    public static String selectSmartQuery( Object[] join, TableView... tables ) throws SQLException
    {
        return selectSmartQuery( false, join, tables );
    }
    
    /**
     * Calls through this method are serialized on the TableView class, so two threads do not fill
     * the same constant's column caches here at once. An empty tables array returns null.
     */
    public static synchronized String selectSmartQuery( boolean isLeftJoin, Object[] join, TableView... tables ) throws SQLException
    {
        if ( tables.length == 0 )
        {
            return null;
        }
        
        HashSet<String> alreadyIncluded = new HashSet<>();
            
        StringBuilder sb = new StringBuilder();
        
        
        sb.append("SELECT");
        
        for ( int i = 0; i < tables.length; i++ )
        {
            TableView t = tables[i];

            // Fills t.primaryColumnsAliased and t.selectColumns, both read just below.
            t.selectSmartColums();

            for ( String column : t.primaryColumnsAliased )
            {
                // Key columns come first; a column text already added, such as a key that
                // columnsSelect also returns, is skipped.
                if ( alreadyIncluded.add(column) )
                {
                    sb.append(",").append(column);
                }
            }
            for ( String column : t.selectColumns )
            {
                if ( alreadyIncluded.add(column) )
                {
                    sb.append(",").append(column);
                }
            }    
        }
        
        // Replaces "SELECT" plus the first comma: "SELECT,p.a,p.b" becomes "SELECT p.a,p.b".
        sb.replace(0, 7, "SELECT ");
        sb.append(" FROM ").append(tables[0]).append(" ").append(tables[0].alias);
        
        String joinS = (isLeftJoin ? " LEFT JOIN " : " JOIN ");
        
        for ( int i = 1; i < tables.length; i++ )
        {
            // join[i-1] belongs to tables[i], since tables[0] is the FROM table and takes no join.
            Object jo = join[i-1];
            // A Col becomes "USING (col)"; anything else is appended as written, e.g. an ON
            // clause, giving "… FROM achat h JOIN personne p ON …".
            String j = jo instanceof Col ? "USING (" +((Col)jo).name()+")" : jo.toString();
            
            sb.append(joinS).append(tables[i]).append(" ").append(tables[i].alias).append(" ").append(j);
        }

        
        return sb.toString();
    }
    
    /*
     * Only one table can be used.
     */
    private String[] insertColumns;
    
    /**
     * The resulting column order is the parameter order every insertSmart call must follow.
     */
    private String[] insertSmartQuery() throws SQLException
    {
        ResultSet rs = insertColumnsQuery();

        rs.last();
        int rowCount = rs.getRow();
        rs.beforeFirst();
        
        insertColumns = new String[rowCount];
        StringBuilder sb = new StringBuilder();
        
        int n = 0;
        while ( rs.next() )
        {
            insertColumns[n] = rs.getString( 1 );
            sb.append(",").append(insertColumns[n]);
            n++;
        }
            
        // For columns a, b: ",a,b" becomes " a,b", then "INSERT INTO t ( a,b", then " ) VALUES ("
        // and "?,?)" complete "INSERT INTO t ( a,b ) VALUES (?,?)".
        sb.replace(0, 1, " ");
        
        sb.insert(0, "INSERT INTO "+name()+" (");
        sb.append(" ) VALUES (");
        
        // With no columns this leaves "INSERT INTO t ( ) VALUES ()".
        if ( n > 0 )
        {
            sb.append("?");
        }
        
        for ( int i = 1; i < n; i++ )
        {
            sb.append(",?");
        }
        
        sb.append(")");
 
        
        insertSmartQuery = sb.toString();
        
        return insertColumns;
    }
    
    
    
    /**
     * Building the insert text first also sets insertColumns.
     */
    public PreparedStatement insertSmartStmt() throws SQLException
    {
        if ( insertSmartQuery == null )
        {
            insertSmartQuery();
        }

        // Cached by its text, so it is prepared as the insert that insertSmart runs, keys included
        return DatabaseHelper.get().prepareInsert( insertSmartQuery );               
    }
    
    /**
     * 
     * @param onDuplicateKeyUpdate
     * @param params It is assumed that 'params' has the right number of columns
     * @throws SQLException
     */
    public QueryParams.NonSelectParams insertSmart( boolean onDuplicateKeyUpdate, Object... params ) throws SQLException
    {        
        // Returns the parameter set without running it; params follow insertColumns order.
        if ( insertSmartQuery == null )
        {
            insertSmartQuery();
        }
        
        StringBuilder sb = new StringBuilder();
        
        if ( onDuplicateKeyUpdate )
        {
            // For columns a, b the suffix reads " ON DUPLICATE KEY UPDATE
            // a=VALUES(a),b=VALUES(b)", MySQL's form for overwriting the existing row with the new
            // values.
            sb.append(" ON DUPLICATE KEY UPDATE ");
            for ( int i = 0; i < insertColumns.length; i++ )
            {
                sb.append(i > 0 ? "," : "").append(insertColumns[i]).append("=VALUES(").append(insertColumns[i]).append(")");
            }
        }
        
        return insertImpl( name() + "InsertSmart", insertSmartQuery + sb.toString(), params );
    }
    public void insertSmart(QueryConsumer.NonSelectConsumer qc, Object... params) throws SQLException
    {        
        if ( insertSmartQuery == null )
        {
            insertSmartQuery();
        }
                        
        // This overload sends the plain insert, with no ON DUPLICATE KEY clause, and submits it.
        insertImpl(qc, name() + "InsertSmart", insertSmartQuery, params );
    }
    public void insertSmart(QueryConsumer.NonSelectConsumer qc, AutoGenIF ag) throws SQLException
    {
        List<Object> params = new ArrayList<>();
        // Values follow getUserInput's order, which must line up with insertColumns since the
        // placeholders are positional.
        for(Col col:ag.getUserInput()){
            params.add(ag.get(col));
        }
        insertSmart(qc, params.toArray());
    }
    
    
    /**
     * Built once by getDeleteQuery and reused by delete and deleteStmt.
     */
    private Datasource.SimpleDelete deleteQuery = null;
    
    private String[] primaryColumnsRaw;
    
    /**
     * @return the key columns only.
     */
    private String[] getPrimaryColumnsRaw() throws SQLException
    {                    
        // Cached apart from primaryColumns, though both come from the same SHOW COLUMNS query.
        if ( primaryColumnsRaw == null )
        {
            ResultSet rs = primaryColumnsQuery();

            rs.last();
            int rowCount = rs.getRow();
            rs.beforeFirst();
            
            primaryColumnsRaw = new String[rowCount];
            int n = 0;
            while( rs.next() )
            {
                primaryColumnsRaw[n] = rs.getString( 1 );
                n++;
            }
        }
        
        return primaryColumnsRaw;
    }

    public Datasource.SimpleDelete getDeleteQuery () throws SQLException
    {
        if (deleteQuery!= null)
        {
            return deleteQuery;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (String column : getPrimaryColumnsRaw() )
        {
            sb.append(" AND ").append(column).append(" = ?");
        }

        // " AND" is four characters, so replacing it leaves one clause per key column. Keys a, b
        // give "DELETE FROM t WHERE a = ? AND b = ?".
        sb.replace(0, 4, "DELETE FROM " + name() + " WHERE" );
        
        deleteQuery = new Datasource.SimpleDelete( name()+"Delete", sb.toString() );              

        return deleteQuery;
    }
    
    private ResultSet primaryColumnsQuery() throws SQLException
    {
        // MySQL lists the key columns in table-definition order, which sets the order of key
        // values in the detail and delete queries.
        String q = "SHOW COLUMNS FROM " + this.name() + " WHERE `Key`='PRI'";
        
        ResultSet rs = DatabaseHelper.get().executePrepared(DatabaseHelper.StatementType.SELECT, "pri", q ).getResultSet();
        
        return rs;
    }
    
    private ResultSet insertColumnsQuery() throws SQLException
    {        
        // Leaves out auto_increment columns, names starting with "db_" (the backslash makes _
        // literal in LIKE) and columns defaulting to the current timestamp, so the database fills
        // those itself.
        String q = "SHOW COLUMNS FROM " + this.name()
                + " WHERE `Extra` != 'auto_increment'"
                + " AND `Field` NOT LIKE 'db\\_%'"
                + " AND ( `Default` IS NULL OR `Default` NOT IN ('CURRENT_TIMESTAMP', 'current_timestamp()') )";
        
        ResultSet rs = DatabaseHelper.get().executePrepared(DatabaseHelper.StatementType.SELECT, "insert"+name(), q ).getResultSet();
        
        return rs;
    }
    
    public PreparedStatement deleteStmt () throws SQLException
    {
        if ( deleteQuery == null )
        {
           getDeleteQuery();
        }
        
        // The SQL text is cached but a new statement is prepared each call.
        return DatabaseHelper.get().prepareStatement( deleteQuery.getQuery() );  
    }
    
    public int delete( Object... params ) throws SQLException
    {
        if ( deleteQuery == null )
        {
           getDeleteQuery();
        }
                
        // retrieveData's result is taken as the number of deleted rows.
        int res = deleteQuery.retrieveData( params );
        // Commits even when nothing was deleted.
        DatabaseHelper.get().commit();

        if ( res > 0 )
        {
            // delete(42) removing a row fires a DELETE event for rows 42..42; a non-Integer or
            // missing first key gives -1.
            int id = params.length > 0 && params[0] instanceof Integer ? ((Integer)params[0]).intValue() : -1;
            fireTableRowsDeleted(id, id);
        }
        
        return res;
    }

    /**
     * Holds the listeners notified when this table changes.
     */
    protected EventListenerList listenerList = new EventListenerList();
    
    
    /**
     * EventListenerList stores (class, listener) pairs in one flat array, hence the step of 2;
     * matches are by identity, not equals.
     */
    private boolean isListener( Class<?> c, Object listener)
    {
        boolean isListener = false;
              
        Object[] listeners = listenerList.getListenerList();
        
        for ( int i = listeners.length-2; i>=0; i -= 2 )
        {
            if ( listeners[i]==c && listeners[i+1]==listener )
            {
                isListener = true;
                break;
            }
        }
        
       return isListener;
    }
    
    /**
     * Listener to be notified when this table changes.
     */
    public static interface QueryTableListener extends EventListener
    {
        void tableChanged( QueryTableEvent tqe );
    }
    
    /**
     * Row values carry record ids; delete passes the first key value, not a view position.
     */
    public static class QueryTableEvent extends EventObject
    {
        /**
         * Passed as the row by fireTableStructureChanged.
         */
        public static final int HEADER_ROW = -1;
        public static final int ALL_COLUMNS = -1;

        protected DatabaseHelper.StatementType type;
        protected int firstRowId;
        protected int lastRowId;
        protected int column;
  
        public QueryTableEvent( TableView source )
        {
            // Covers ids 0 to Integer.MAX_VALUE in all columns, typed UPDATE.
            this( source, 0, Integer.MAX_VALUE, ALL_COLUMNS, DatabaseHelper.StatementType.UPDATE );
        }
        
        public QueryTableEvent( TableView source, int row )
        {
            this( source, row, row, ALL_COLUMNS, DatabaseHelper.StatementType.UPDATE );
        }
        
        public QueryTableEvent( TableView source, int firstRow, int lastRow )
        {
            this( source, firstRow, lastRow, ALL_COLUMNS, DatabaseHelper.StatementType.UPDATE );
        }
        
        public QueryTableEvent( TableView source, int firstRow, int lastRow, int column )
        {
            this( source, firstRow, lastRow, column, DatabaseHelper.StatementType.UPDATE );
        }
        
        public QueryTableEvent( TableView source, int firstRow, int lastRow, int column, DatabaseHelper.StatementType type )
        {
            super( source );
            firstRowId = firstRow;
            lastRowId = lastRow;
            this.column = column;
            this.type = type;
        }
        
        public int getFirstRowId()
        {
            return firstRowId;
        }
        
        public int getLastRowId()
        {
            return lastRowId;
        }
        
        public int getColumn()
        {
            return column;
        }
        
        public DatabaseHelper.StatementType getType()
        {
            return type;
        }
        
        @Override
        public TableView getSource()
        {
            return (TableView) super.getSource();
        }
    }
    
    public void addQueryTableListener( QueryTableListener l)
    {
        // The same instance is registered once even if added again.
        if ( ! isListener( QueryTableListener.class, l ) )
        {
            listenerList.add ( QueryTableListener.class, l );
        }
    }
    public void removeQueryTableListener(QueryTableListener l)
    {
        listenerList.remove(QueryTableListener.class, l);
    }
    
    public QueryTableListener[] getQueryTableListeners() 
    {
        return listenerList.getListeners(QueryTableListener.class);
    }
    
    public void fireTableDataChanged() 
    {       
        fireTableChanged( new QueryTableEvent(this) );
    }
    
    public void fireTableStructureChanged() 
    {    
        // The single-row constructor makes first and last both HEADER_ROW, with type UPDATE.
        fireTableChanged( new QueryTableEvent ( this, QueryTableEvent.HEADER_ROW ) );
    }
    
    public void fireTableRowsInserted( int firstRow, int lastRow ) 
    {
        fireTableChanged( new QueryTableEvent ( this, firstRow, lastRow, QueryTableEvent.ALL_COLUMNS, DatabaseHelper.StatementType.INSERT ) );
    }

 
    public void fireTableRowsUpdated( int firstRow, int lastRow )
    {
        fireTableChanged( new QueryTableEvent  ( this, firstRow, lastRow, QueryTableEvent.ALL_COLUMNS, DatabaseHelper.StatementType.UPDATE ) );
    }
   
    public void fireTableRowsDeleted( int firstRow, int lastRow )
    {
        fireTableChanged( new QueryTableEvent ( this, firstRow, lastRow, QueryTableEvent.ALL_COLUMNS, DatabaseHelper.StatementType.DELETE ) );
    }
    
    public void fireTableCellUpdated( int row, int column ) 
    {
        fireTableChanged( new QueryTableEvent ( this, row, row, column ) );
    }
    
    public void fireTableChanged( QueryTableEvent e )
    {      
        UIHelper.logger.log("Notifying QueryTableListeners for " + name());
        
        Object[] listeners = listenerList.getListenerList();
 
        // Walking backwards notifies the most recently added listener first.
        for (int i = listeners.length-2; i>=0; i-=2) 
        {
            if (listeners[i]==QueryTableListener.class)
            {             
                 ((QueryTableListener)listeners[i+1]).tableChanged(e);
            }
        }
        
        // The same event, whose source is still the originating table, goes to each trigger table.
        // From achat, personne is reached twice: directly and again through paiement.
        for ( TableView t : triggerTables )
        {
            t.fireTableChanged(e);
        }
    }

    public <T extends EventListener> T[] getListeners( Class<T> listenerType )
    {
        return listenerList.getListeners(listenerType);
    }

    public void updateOne( boolean commit, Col priCol, Object priValue, Col col, Object newValue )
    {
        retrievePrimaryColumns();
        
        // A null priCol falls back to the first key column from SHOW COLUMNS.
        String priColName = priCol == null ? primaryColumns[0] : priCol.name();
        
        String query = "UPDATE " + this.name () +
        " SET " + col.name() + " = ? WHERE " + priColName + " = ?";

        
        // Values follow the placeholders: newValue for SET, then priValue for WHERE.
        QueryParams.NonSelectParams up = new QueryParams.NonSelectParams( new Datasource.SimpleUpdate
        (
            "update"+getUserFriendly()+col.getUserFriendly(),
            query
        ),
        newValue, priValue
        );

        // commit submits with this TableView as consumer; otherwise the update runs at once and
        // errors are only logged.
        if ( commit )
        {
            up.submit(this);
        }
        else
        {
            // Runs at once, so the caller's commit and reload come after the change.
            try { up.result(); }
            catch ( SQLException | DatabaseHelper.AlreadyProcessedException e ) { UIHelper.logger.logError("Not updated: " + query, e); }
        }
        }

    public void updateOne( boolean commit, Col priCol1, Object priValue1, Col priCol2, Object priValue2, Col col, Object newValue )
    {
        // Both key columns are required here; there is no default as in the single-key form.
        // Values go newValue, priValue1, priValue2.
        String query = "UPDATE " + this.name () +
        " SET " + col.name() + " = ? WHERE " + priCol1.name() + " = ? AND " + priCol2.name() + " = ?";

            
            QueryParams.NonSelectParams up = new QueryParams.NonSelectParams( new Datasource.SimpleUpdate
            (
                "update"+getUserFriendly()+col.getUserFriendly(),
                query
            ),
            newValue, priValue1, priValue2
            );

        if ( commit )
        {
            up.submit(this);
        }
        else
        {
            // The cast picks the submit overload taking a QueryConsumer, passing none.
            up.submit((QueryConsumer)null);
        }
    }
    
    public static void refreshAll()
    {
        // Trigger forwarding multiplies events: personne gets 5 (itself, via paiement, via achat,
        // via achat then paiement, via location) and paiement gets 2.
        for ( TableView t : TableView.values() )
        {
            t.fireTableStructureChanged();
        }
    }
    
    public static void listListeners()
    {
        StringBuilder sb = new StringBuilder();
        
        for( TableView t : TableView.values() )
        {
            sb.append("\nTable " + t);
                    
            for ( QueryTableListener l : t.getListeners(QueryTableListener.class) )
            {
                sb.append(" ; "+UIHelper.getClassName(l));
                
                try
                {
                    // getMethod finds only public methods; a listener without a usable getName is
                    // listed by class name alone, the exceptions being ignored.
                    Method method = l.getClass().getMethod("getName");
                    sb.append(":name="+method.invoke( l ));
                }
                catch ( IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e2 )
                {}
                
                // Logs the whole text gathered so far, once per listener.
                UIHelper.logger.log( sb.toString() );
            }
        }
        
        JTextPane textPane = new JTextPane();
        textPane.setText(sb.toString());
        // The same text is shown in a scrollable dialog.
        NarrowOptionPane.showMessageDialog(null, new JScrollPane(textPane));
    }
}
