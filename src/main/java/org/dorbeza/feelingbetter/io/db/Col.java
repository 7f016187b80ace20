/*
 * Lists the columns of the database, each with a label shown to users, and turns them into SQL
 * select expressions that alias the column to that label. get and getSwitch read a column from the
 * current row of a ResultSet by matching this constant's name, converting the value according to
 * the requested Java class. The static get reads a column by position instead and tags the value
 * with a Java class chosen from the column's SQL type. Both ways of reading expect the ResultSet
 * to already be positioned on a row.
 */
package org.dorbeza.feelingbetter.io.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.dorbeza.feelingbetter.ui.generic.UIHelper;

// column names of the database along with their user-friendly labels
public enum Col {
    id_personne("N°Adh"),
    civilite("Civilité"),
    nom("Nom"),
    prenom("Prénom"),
    naissance("Date de naissance"),
    adresse("Adresse"),
    complement("Complément"),
    code_postal("Code Postal"),
    ville("Ville"),
    tel_portable("Tél. portable"),
    tel_domicile("Tél. domicile"),
    tel_travail("Tél. boulot"),
    email("M@il"),
    notes("Notes"),
    photo_path("Photo"),
    ctime("Créé le"),
    db_tot_achat("Montant des achats"),
    db_tot_paiement("Montant des paiements"),
    db_balance("Balance"),
    etudiant("Étudiant"),
    competiteur("Compétiteur"),
    en_formation("En formation"),
    certif_medic("Certif. Médical"),
    id_parrain("N° Parrain"),
    _nom_parrain("Parrain"),
    id_conjoint("N° Conjoint"),
    _nom_conjoint("Conjoint"),
    id_parent("N° Parent"),
    _nom_parent("Parent"),
    info_feeling("Info Feeling"),
    mtime("Dernière MàJ"),
    
    id_produit("Produit"),
    type("Type"),
    /**
     * Constants with empty parentheses use the no-argument constructor, so their label is derived
     * from the name; for _regen_type the first character '_' has no upper case, so the label stays
     * "_regen_type".
     */
    _regen_type(),
    nom_produit("Nom"),
    _nom_package("Nom Package"),
    prix("Prix"),
    debut("Début"),
    fin("Fin"),
    _bought_time("Acheté le"),
    regex_categorie("Catégories"),
    regex_discipline("Disciplines"),
    nb_cours("Nb Cours"),
    validite("Validité"),
    
    id_achat("Achat"),
    reductions("Réductions"),
    _reductions("Réductions"),
    montant("Montant"),
    _montant_tot(),
    _a_payer("À payer"),
    
    id_reduction("Réduction"),
    nom_reduction("Nom"),
    val("Valeur (%)"),
    arrondi("Arrondi"),
    cumulable("Cumulable"),
    regex_type("Types de produit"),
    regex_nom("Noms des produits"),
    categorie_f("Catégorie de forfait"),
    
    id_categorie("Catégorie"),
    nom_categorie("Nom"),
    
    id_discipline("Discipline"),
    nom_discipline("Nom"),
    @Deprecated tarif("Tarif"),
    
    actif("Actif"),
    id_stage("Stage n°"),
    nom_stage("Nom"),
    
    id_cours("Cours"),
    id_professeur("Professeur"),
    nom_cours("Nom"),
    _nom_cours("Nom Cours"),
    debut_heure("Heure de début"),
    fin_heure("Heure de fin"),
    jours("Jours"),
    montant_paye("Salaire total"),
    commentaire("Commentaire"),
    
    id_modif("id"),
    action("Action"),
    
    id_remplacant("Remplaçant"),
    
    id_presence("Présence"),
    
    id_eleve("Élève"),
    instance("Instance (Date)"),
    
    entreprise(),
    fn_contact("Fonction du contact"),
    siret("SIRET"),
    id_salle("Salle"),
    nom_salle(),
    tarif_sem_ht("Tarif Sem"),
    tarif_sem_soir_ht("Tarif Sem Soir"),
    tarif_wke_ht("Tarif WkE"),
    tarif_wke_soir_ht("Tarif WkE Soir"),
    superficie(),
    
    id_acheteur("Utilisateur"),
    nb_heures("Heures louées"),
    id_location("Location"),
    jour("Jour"),
    presence("Présence"),
    
    id_devis("Devis"),
    num_devis("InternalNumD"),
    nom_devis("N°d"),
    fichier(),
    edite("Edité le"),
    
    _montant_ht(),
    _client(),
    
    id_facture("Facture"),
    num_facture("InternalNumF"),
    nom_facture("N°f"),
    annulee("Annulée"),
    
    id_paiement("Paiement"),
    acheteur(),
    numero(),
    banque(),
    encaissement(),
    quoi(),
    
    version();
    
    private String userFriendly;
    private Col() {
        // Capitalises only the first letter, e.g. superficie gives "Superficie" and version gives
        // "Version".
        userFriendly = name().substring(0, 1).toUpperCase() + name().substring(1);
    }
    private Col(String uF) {
        this.userFriendly = uF;
    }
    public String getUserFriendly() {
        return userFriendly;
    }
    
    public String as() {
        // With an empty alias no "alias." prefix is added, so the column stays unqualified.
        return as("");
    }
    public String as(String tblAlias) {
        return aliasColumnAs(tblAlias, this.name(), getUserFriendly());
    }
    /**
     * Example: alias "p", column "nom", label "Nom" gives "p.nom AS 'Nom'"; when the label equals
     * the column name, as for _regen_type, no AS clause is appended.
     */
    public static String aliasColumnAs(String alias, String col, String userFriendly) {
        String s = (alias.length() > 0 ? alias + "." : "") + col;
        if (!col.equals(userFriendly)) s += " AS '" + userFriendly + "'";
        return s;
    }
    /**
     * Gets the value for this column according to given ResultSet.
     */
    public <T> T get(ResultSet rs, Class<T> c) throws SQLException {
        try { return (T) getSwitch(rs, c); }
        catch (NullPointerException npe) {
            UIHelper.logger.logError("No " + this + " in " + DatabaseHelper.rsRowToString(rs), null);
            throw npe;
        }
    }
    /**
     * Returns the first column whose metadata name equals this constant's name, and returns null
     * when there is no ResultSet or no such column. The type is chosen by simple class name, and
     * unmatched classes fall back to getObject. For SQL NULL the numeric and boolean getters
     * return 0 or false, per JDBC.
     */
    public Object getSwitch(ResultSet rs, Class<?> c) throws SQLException {
        if (rs == null) return null; // no records
        int n = rs.getMetaData().getColumnCount();
        for (int i = 0; i < n; i++) {
            // JDBC column indexes start at 1 while the loop starts at 0, hence i+1.
            if (name().equals(rs.getMetaData().getColumnName(i+1)))
                switch (c.getSimpleName()) {
                case "String": return rs.getString(i+1);
                // A SQL NULL makes getString return null, so charAt throws the
                // NullPointerException that get logs.
                case "Byte": return (byte) rs.getString(i+1).charAt(0); // rs.getByte gets bytes(s) not characters
                case "Integer": return rs.getInt(i+1);
                case "Long": return rs.getLong(i+1);
                case "Boolean": return rs.getBoolean(i+1);
                case "Float": return rs.getFloat(i+1);
                case "Double": return rs.getDouble(i+1);
                case "BigDecimal": return rs.getBigDecimal(i+1);
                // getDate drops the time of a TIME column, so such a column is read as a Time.
                case "Date": return rs.getMetaData().getColumnType(i+1) == Types.TIME ? rs.getTime(i+1) : rs.getDate(i+1);
                default: return rs.getObject(i+1);
                }
        }
        return null; // the provided column name isn't in the given ResultSet
    }
    /**
     * Pairs a value with the class it was read as, so callers can dispatch on t instead of
     * inspecting o.
     */
    public static class TypedObject {
        public Class<?> t;
        public Object o;
        public TypedObject(Class<?> t, Object o) {
            this.t = t;
            this.o = o;
        }
    }
    /**
     * col is zero-based. The value is first read with getObject as an Object, then re-read with a
     * typed getter for integer, floating, CHAR and text types; for example, a DECIMAL column comes
     * back as a Double.
     */
    public static TypedObject get(ResultSet rs, int col) throws SQLException {
        TypedObject o = to(Object.class, rs.getObject(col + 1));
        switch (rs.getMetaData().getColumnType(col+1)) {
        case Types.BIT: case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            // BIT and every integer width, BIGINT included, are read through getInt, and a NULL
            // becomes 0.
            o = to(Integer.class, rs.getInt(col+1));
            break;
        case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            o = to(Double.class, rs.getDouble(col+1));
            break;
        case Types.CHAR:
            // A NULL CHAR makes charAt throw a NullPointerException, which is not caught here.
            o = to(Byte.class, (byte) rs.getString(col+1).charAt(0)); // rs.getByte reads a number, not the character
            break;
        case Types.LONGVARCHAR: case Types.VARCHAR:
            o = to(String.class, rs.getString(col+1));
            break;
        default: break;
        }
        
        return o;
    }
    private static TypedObject to(Class<?> t, Object o) { return new TypedObject(t, o); }
}
