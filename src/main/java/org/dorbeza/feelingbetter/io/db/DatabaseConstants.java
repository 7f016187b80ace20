package org.dorbeza.feelingbetter.io.db;

import org.dorbeza.feelingbetter.io.Config;

/**
 * Fixed values and configurable query fragments shared by the database layer.
 */
public class DatabaseConstants {
    
    /**
     * Version of the database schema.
     */
    public static final Integer VERSION = 12;
    
    /**
     * Maximum lengths of TinyTexts and Texts.
     */
    public static final int TINYTEXT_LENGTH = 255;
    /**
     * 255 is 2^8 − 1 and 65535 is 2^16 − 1.
     */
    public static final int TEXT_LENGTH = 65535;
    
    /**
     * MySQL obligates us to respect this format for SET column types-- within quotes, separated by commas.
     */
    public static final String SET_SEPARATOR = ",";
    
    public static final String FILTER_ALL = "*";
    /**
     * Config values fall back to the given defaults when unset.
     */
    public static final String LANGUAGE = Config.getString(Config.C.locale, "fr_FR");
    public static final String CATALOG = Config.getString(Config.C.dbCatalog, "feelingbetter");
    public static final String FIELD_ID_PREFIX = "id_";
    public static final String FIELD_DB_MANAGED_PREFIX = "db_";
    public static final String TABLE_NAME = "table_name";
    public static final String QUERY_DEFAULT_SUFFIX = "S";
    public static final String ORDER_CTIME = " ORDER BY ctime";
    public static final String ORDER_MTIME = " ORDER BY mtime";
    
    /**
     * Fragments start with a space so they can be appended directly to a query string.
     */
    public static final String LIMIT = Config.getString(Config.C.dbQueryLimit, " LIMIT 100");
    
    // the default ordering expects Personne to be aliased as p
    public static final String ORDER_PERS = Config.getString(Config.C.dbQueryOrderPers, " ORDER BY p.nom, p.prenom");
    
    // days of the year of September 1st and October 1st
    public static final int DAY_SEP_1ST = 244, DAY_OCT_1ST = 274;
}
