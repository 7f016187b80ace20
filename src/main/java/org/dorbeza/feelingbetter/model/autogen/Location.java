/*
 * Maps one row of the location table to a Java object and exposes that row to generic code through
 * column keys. Static lists describe the table's columns, primary key, mandatory fields and
 * user-editable fields, and the instance methods return those same shared lists. Factories build
 * instances from a ResultSet. One copies only this table's columns, and the other two also fill
 * the linked Locataire, Personne and Salle objects from the same row. get and getForeign let
 * callers read any field by its Col without knowing this class, and the object pool is built on
 * the plain factory.
 */
package org.dorbeza.feelingbetter.model.autogen;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.DataTypes;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.components.TableForm;

/**
 * Automatically generated.
 */
public class Location implements AutoGenIF {

    /**
     * Each call wraps a new empty Location, so forms never share field values with the dummy or
     * with one another.
     */
    public static TableForm<Location> getForm() {return new TableForm<>(new Location());}

    // Info §§§
    /** name of the table */
    public static final TableView table = TableView.location;

    // DB Structure Info §§§
    /** DB structure informations */
    public final static List<Column> columns = Arrays.asList(
        new Column(TableView.location, Col.id_location, DataTypes.INT, null, null, null, true, true, false, false),
        new Column(TableView.location, Col.id_personne, DataTypes.INT, null, null, "Locataire", false, false, true, true),
        new Column(TableView.location, Col.id_acheteur, DataTypes.INT, null, null, "Personne", false, false, false, true),
        new Column(TableView.location, Col.id_salle, DataTypes.INT, null, null, "Salle", false, false, true, true),
        new Column(TableView.location, Col.debut, DataTypes.DATE, null, null, null, false, false, true, true),
        new Column(TableView.location, Col.fin, DataTypes.DATE, null, null, null, false, false, true, true),
        new Column(TableView.location, Col.jours, DataTypes.ENUM, null, Arrays.asList("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"), null, false, false, false, true),
        new Column(TableView.location, Col.debut_heure, DataTypes.TIME, null, null, null, false, false, true, true),
        new Column(TableView.location, Col.fin_heure, DataTypes.TIME, null, null, null, false, false, true, true),
        new Column(TableView.location, Col.nb_heures, DataTypes.NUMERIC, null, null, null, false, false, false, true),
        new Column(TableView.location, Col.montant, DataTypes.NUMERIC, null, null, null, false, false, false, true),
        new Column(TableView.location, Col.commentaire, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
        new Column(TableView.location, Col.id_devis, DataTypes.INT, null, null, null, false, false, false, true),
        new Column(TableView.location, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false)
    );
    /** primary key fields */
    public final static List<Col> primaryFields = Arrays.asList(new Col[]{Col.id_location});
    /** fields that have to be filled in */
    public final static List<Col> mandatoryFields = Arrays.asList(new Col[]{Col.id_personne, Col.id_salle, Col.debut, Col.fin, Col.debut_heure, Col.fin_heure, Col.ctime});
    /** fields the user can change */    
    public final static List<Col> userFields = Arrays.asList(new Col[]{Col.id_personne, Col.id_acheteur, Col.id_salle, Col.debut, Col.fin, Col.jours, Col.debut_heure, Col.fin_heure, Col.nb_heures, Col.montant, Col.commentaire, Col.id_devis});
    
    // Local Managers §§§
    /** factory to build java objects from result set */
    public static ObjectPool.Factory<Location> factory = new ObjectPool.Factory<Location>() {
        // A null ResultSet gives an empty Location with every field null. Otherwise the row is
        // read by column name (byIndex false), so the column order in the query does not matter
        // here.
        @Override
        public Location create(ResultSet rs) throws SQLException { return rs == null ? new Location() : new Location(rs, false);}
    };

    /** factory to build java objects from result set */
    public static ObjectPool.Factory<Location> depthOneFactory = new ObjectPool.Factory<Location>() {
        // Fills this row's own columns first, then passes the same row to each linked class's
        // plain factory, giving exactly one level of linked objects.
        @Override
        public Location create(ResultSet rs) throws SQLException {
            Location res = factory.create(rs);
            res.personne = Locataire.factory.create(rs);
            res.acheteur = Personne.factory.create(rs);
            res.salle = Salle.factory.create(rs);
            return res;
        }
    };

    /** factory to build java objects from result set */
    public static ObjectPool.Factory<Location> completeFactory = new ObjectPool.Factory<Location>() {
        // Same as depthOneFactory, but the linked objects are built by their own completeFactory,
        // so nesting goes as deep as those factories go.
        @Override
        public Location create(ResultSet rs) throws SQLException {
            Location res = factory.create(rs);
            res.personne = Locataire.completeFactory.create(rs);
            res.acheteur = Personne.completeFactory.create(rs);
            res.salle = Salle.completeFactory.create(rs);
            return res;
        }
    };

    /** pool of objects loaded from this table */
    public static ObjectPool<Location> objectPool = new ObjectPool<Location>(factory);

    // Attributes §§§
    public Integer id_location;
    public Integer id_personne;
    /**
     * Set only by depthOneFactory and completeFactory. The constructors and fillFromDB leave it
     * null, so a Location from the plain factory has id_personne but no personne.
     */
    public Locataire personne;
    public Integer id_acheteur;
    public Personne acheteur;
    public Integer id_salle;
    public Salle salle;
    public Date debut;
    public Date fin;
    /**
     * Holds one of the day names listed in the ENUM column definition, or null.
     */
    public String jours;
    /**
     * A Date carrying only a time of day. In the by-index path it receives a java.sql.Time, which
     * is a Date subclass.
     */
    public Date debut_heure;
    public Date fin_heure;
    /**
     * BigDecimal keeps the NUMERIC value exact, with no rounding through double.
     */
    public BigDecimal nb_heures;
    public BigDecimal montant;
    public String commentaire;
    public Integer id_devis;
    /**
     * Mandatory but absent from userFields, so forms never offer it for editing.
     */
    public Date ctime;

    // Special Dummy object for null pointers and form use §§§
    /** Dummy object */
    public static final Location dummy = new Location();

    // Constructors §§§
    public Location() {}

    /**
     * Takes every column value in table order but no linked objects, so personne, acheteur and
     * salle stay null.
     */
    public Location(Integer id_location, Integer id_personne, Integer id_acheteur, Integer id_salle, Date debut, Date fin, String jours, Date debut_heure, Date fin_heure, BigDecimal nb_heures, BigDecimal montant, String commentaire, Integer id_devis, Date ctime) {
        this.id_location = id_location;
        this.id_personne = id_personne;
        this.id_acheteur = id_acheteur;
        this.id_salle = id_salle;
        this.debut = debut;
        this.fin = fin;
        this.jours = jours;
        this.debut_heure = debut_heure;
        this.fin_heure = fin_heure;
        this.nb_heures = nb_heures;
        this.montant = montant;
        this.commentaire = commentaire;
        this.id_devis = id_devis;
        this.ctime = ctime;
    }

    /**
     * byIndex chooses between reading columns by position (1 to 14) and by name; see fillFromDB.
     */
    public Location(ResultSet rs, boolean byIndex) throws SQLException {
        fillFromDB(rs, byIndex);
    }

    // Methods §§§
    @Override
    public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
        // Each read is followed by wasNull because getInt, and similar getters, return 0 rather
        // than null for SQL NULL. For example, a NULL id_acheteur makes getInt(3) return 0,
        // wasNull is true, and the field is reset to null. The by-index path assumes the query
        // selects the columns in the same order as the columns list.
        this.id_location = byIndex ? rs.getInt(1) : Col.id_location.get(rs, Integer.class);
        if (rs.wasNull()) this.id_location = null;
        this.id_personne = byIndex ? rs.getInt(2) : Col.id_personne.get(rs, Integer.class);
        if (rs.wasNull()) this.id_personne = null;
        this.id_acheteur = byIndex ? rs.getInt(3) : Col.id_acheteur.get(rs, Integer.class);
        if (rs.wasNull()) this.id_acheteur = null;
        this.id_salle = byIndex ? rs.getInt(4) : Col.id_salle.get(rs, Integer.class);
        if (rs.wasNull()) this.id_salle = null;
        this.debut = byIndex ? rs.getDate(5) : Col.debut.get(rs, Date.class);
        if (rs.wasNull()) this.debut = null;
        this.fin = byIndex ? rs.getDate(6) : Col.fin.get(rs, Date.class);
        if (rs.wasNull()) this.fin = null;
        this.jours = byIndex ? rs.getString(7) : Col.jours.get(rs, String.class);
        if (rs.wasNull()) this.jours = null;
        // getTime and getTimestamp below return java.sql subclasses of Date, so they fit the Date
        // fields directly.
        this.debut_heure = byIndex ? rs.getTime(8) : Col.debut_heure.get(rs, Date.class);
        if (rs.wasNull()) this.debut_heure = null;
        this.fin_heure = byIndex ? rs.getTime(9) : Col.fin_heure.get(rs, Date.class);
        if (rs.wasNull()) this.fin_heure = null;
        this.nb_heures = byIndex ? rs.getBigDecimal(10) : Col.nb_heures.get(rs, BigDecimal.class);
        if (rs.wasNull()) this.nb_heures = null;
        this.montant = byIndex ? rs.getBigDecimal(11) : Col.montant.get(rs, BigDecimal.class);
        if (rs.wasNull()) this.montant = null;
        this.commentaire = byIndex ? rs.getString(12) : Col.commentaire.get(rs, String.class);
        if (rs.wasNull()) this.commentaire = null;
        this.id_devis = byIndex ? rs.getInt(13) : Col.id_devis.get(rs, Integer.class);
        if (rs.wasNull()) this.id_devis = null;
        this.ctime = byIndex ? rs.getTimestamp(14) : Col.ctime.get(rs, Date.class);
        if (rs.wasNull()) this.ctime = null;
    }

    /**
     * Takes the user-editable values as arguments rather than reading this object's fields.
     * id_location and ctime are not passed, so the table side supplies them.
     */
    public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_personne, Integer _id_acheteur, Integer _id_salle, Date _debut, Date _fin, String _jours, Date _debut_heure, Date _fin_heure, BigDecimal _nb_heures, BigDecimal _montant, String _commentaire, Integer _id_devis) throws SQLException {
        getTable().insertSmart(qcOrNull, _id_personne, _id_acheteur, _id_salle, _debut, _fin, _jours, _debut_heure, _fin_heure, _nb_heures, _montant, _commentaire, _id_devis);
    }

    @Override
    public Object get(Col c) {
        // Any Col that is not a column of this table falls to default and yields null. A null
        // result therefore cannot tell an unset field from a foreign key.
        switch(c) {
            case id_location : return this.id_location;
            case id_personne : return this.id_personne;
            case id_acheteur : return this.id_acheteur;
            case id_salle : return this.id_salle;
            case debut : return this.debut;
            case fin : return this.fin;
            case jours : return this.jours;
            case debut_heure : return this.debut_heure;
            case fin_heure : return this.fin_heure;
            case nb_heures : return this.nb_heures;
            case montant : return this.montant;
            case commentaire : return this.commentaire;
            case id_devis : return this.id_devis;
            case ctime : return this.ctime;
            default: return null;
        }
    }

    @Override
    public Object getForeign(Col c) {
        // Only the three foreign-key columns map to objects. These are null unless one of the
        // depth factories built this instance, and every other column gives null.
        switch(c) {
            case id_personne : return this.personne;
            case id_acheteur : return this.acheteur;
            case id_salle : return this.salle;
            default: return null;
        }
    }

    // Interface methods §§§
    @Override
    public TableView getTable() {return table;}

    /**
     * This and the getters below return the same static list for every Location, so a change made
     * through one (set is allowed on Arrays.asList) is seen by all.
     */
    @Override
    public List<Column> getColumns() {return columns;}

    @Override
    public List<Col> getPrimary() {return primaryFields;}

    @Override
    public List<Col> getMandatory() {return mandatoryFields;}

    @Override
    public List<Col> getUserInput() {return userFields;}

    /**
     * Builds a space-separated line in column order. Only jours and commentaire are wrapped in
     * single quotes, a null prints as null (a null commentaire shows as 'null'), and linked
     * objects are not included.
     */
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append(id_location);
        res.append(" ");
        res.append(id_personne);
        res.append(" ");
        res.append(id_acheteur);
        res.append(" ");
        res.append(id_salle);
        res.append(" ");
        res.append(debut);
        res.append(" ");
        res.append(fin);
        // The quotes make text values stand out from the numbers and dates, and show where an
        // empty or spaced comment begins and ends.
        res.append(" ").append("'").append(jours).append("'");
        res.append(" ");
        res.append(debut_heure);
        res.append(" ");
        res.append(fin_heure);
        res.append(" ");
        res.append(nb_heures);
        res.append(" ");
        res.append(montant);
        res.append(" ").append("'").append(commentaire).append("'");
        res.append(" ");
        res.append(id_devis);
        res.append(" ");
        res.append(ctime);
        return res.toString();
    }

}
