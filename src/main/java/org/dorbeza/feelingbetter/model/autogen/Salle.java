/*
 * Maps rows of the salle table to plain Java objects and back. A Salle is filled from the current
 * row of a ResultSet, reading each of its eight columns either by position or by its Col name.
 * Static metadata (column descriptions, primary, mandatory and user-entered fields) is exposed
 * through the AutoGenIF getters, so generic code can handle a Salle by Col without knowing its
 * fields. The three factories feed an ObjectPool, and insertSmart hands the six user-entered
 * values to the table in the same order as userFields.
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

public class Salle 
implements
AutoGenIF
{
    /**
     * Wraps a fresh, empty Salle in a TableForm, so the form starts with every field null.
     */
    public static TableForm<Salle> getForm()
    {
        return new TableForm<Salle>( new Salle() );
    }

    public Salle( )
    {

    }

    public Salle(
        final Integer id_salle,
        final String nom_salle,
        final BigDecimal tarif_sem_ht,
        final BigDecimal tarif_sem_soir_ht,
        final BigDecimal tarif_wke_ht,
        final BigDecimal tarif_wke_soir_ht,
        final BigDecimal superficie,
        final Date ctime) 
        {
            this.id_salle = id_salle;
            this.nom_salle = nom_salle;
            this.tarif_sem_ht = tarif_sem_ht;
            this.tarif_sem_soir_ht = tarif_sem_soir_ht;
            this.tarif_wke_ht = tarif_wke_ht;
            this.tarif_wke_soir_ht = tarif_wke_soir_ht;
            this.superficie = superficie;
            this.ctime = ctime;
        }
    
    public static final TableView table = TableView.salle;

    /**
     * Reads the row the cursor is currently on, so the caller must have positioned rs first, for
     * example with next().
     */
    public Salle(ResultSet rs, boolean byIndex) throws SQLException
    {
        fillFromDB(rs, byIndex);
    }

    @Override
    public void fillFromDB(ResultSet rs , boolean byIndex) throws SQLException
    {
        // With byIndex, positions 1 to 8 are read, so the query must select the columns in the
        // same order as the fields. rs.getInt gives 0 for SQL NULL, and wasNull, which reports on
        // the latest read from rs, turns that 0 back into null.
        id_salle = (byIndex) ? rs.getInt(1) : 
                (Integer) Col.id_salle.get(rs, Integer.class);
        if( rs.wasNull() )
            id_salle = null;

        nom_salle = (byIndex) ? rs.getString(2) : 
                Col.nom_salle.get(rs, String.class);
        if( rs.wasNull() )
            nom_salle = null;

        tarif_sem_ht = (byIndex) ? rs.getBigDecimal(3) : 
                Col.tarif_sem_ht.get(rs, BigDecimal.class);
        if( rs.wasNull() )
            tarif_sem_ht = null;

        tarif_sem_soir_ht = (byIndex) ? rs.getBigDecimal(4) : 
                Col.tarif_sem_soir_ht.get(rs, BigDecimal.class);
        if( rs.wasNull() )
            tarif_sem_soir_ht = null;

        tarif_wke_ht = (byIndex) ? rs.getBigDecimal(5) : 
                Col.tarif_wke_ht.get(rs, BigDecimal.class);
        if( rs.wasNull() )
            tarif_wke_ht = null;

        tarif_wke_soir_ht = (byIndex) ? rs.getBigDecimal(6) : 
                Col.tarif_wke_soir_ht.get(rs, BigDecimal.class);
        if( rs.wasNull() )
            tarif_wke_soir_ht = null;

        superficie = (byIndex) ? rs.getBigDecimal(7) : 
                Col.superficie.get(rs, BigDecimal.class);
        if( rs.wasNull() )
            superficie = null;

        // getTimestamp returns a java.sql.Timestamp, which is a Date, so it fits the ctime field
        // directly.
        ctime = (byIndex) ? rs.getTimestamp(8) : 
                Col.ctime.get(rs, Date.class);
        if( rs.wasNull() )
            ctime = null;

    }
    
    

    /**
     * Holds one entry per field, in the same order as the positional reads in fillFromDB;
     * nom_salle is the only entry with a length, 200.
     */
    public static final List<Column> columns = Arrays.asList( new Column[] {
            new Column( table, Col.id_salle, DataTypes.INT, null, null, null, true, true, false, false),
            new Column( table, Col.nom_salle, DataTypes.VARCHAR, 200, null, null, false, false, true, true),
            new Column( table, Col.tarif_sem_ht, DataTypes.NUMERIC, null, null, null, false, false, true, true),
            new Column( table, Col.tarif_sem_soir_ht, DataTypes.NUMERIC, null, null, null, false, false, true, true),
            new Column( table, Col.tarif_wke_ht, DataTypes.NUMERIC, null, null, null, false, false, true, true),
            new Column( table, Col.tarif_wke_soir_ht, DataTypes.NUMERIC, null, null, null, false, false, true, true),
            new Column( table, Col.superficie, DataTypes.NUMERIC, null, null, null, false, false, false, true),
            new Column( table, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false),

    });
    
     /**
      * id_salle is the whole key.
      */
     public static final List<Col> primaryFields      = Arrays.asList( new Col[] { Col.id_salle } );
     /**
      * Leaves out id_salle and superficie, so a row can lack a surface area.
      */
     public static final List<Col> mandatoryFields    = Arrays.asList( new Col[] { Col.nom_salle,Col.tarif_sem_ht,Col.tarif_sem_soir_ht,Col.tarif_wke_ht,Col.tarif_wke_soir_ht,Col.ctime } );
     /**
      * Leaves out id_salle and ctime, the two fields the user never types in; insertSmart takes
      * its parameters in this order.
      */
     public static final List<Col> userFields         = Arrays.asList( new Col[] { Col.nom_salle,Col.tarif_sem_ht,Col.tarif_sem_soir_ht,Col.tarif_wke_ht,Col.tarif_wke_soir_ht,Col.superficie } );
    
    public Integer  id_salle ;
    public String  nom_salle ;
    public BigDecimal  tarif_sem_ht ;
    public BigDecimal  tarif_sem_soir_ht ;
    public BigDecimal  tarif_wke_ht ;
    public BigDecimal  tarif_wke_soir_ht ;
    public BigDecimal  superficie ;
    public Date  ctime ;
    
    /**
     * A shared empty instance, with every field null.
     */
    public static final Salle dummy = new Salle();

    public static ObjectPool.Factory<Salle> factory = new ObjectPool.Factory<Salle>()
    {
        @Override
        public Salle create( ResultSet rs ) throws SQLException
        {
            // A null rs gives an empty Salle; otherwise columns are read by name, so the column
            // order in the query does not matter here.
            return ( rs == null ) ? new Salle() : new Salle( rs, false );
        }
    };

    /**
     * Only delegates to factory; getForeign has no cases, so there are no linked objects to load
     * at any depth.
     */
    public static ObjectPool.Factory<Salle> depthOneFactory = new ObjectPool.Factory<Salle>()
    {
        @Override
        public Salle create( ResultSet rs ) throws SQLException
        {
            final Salle res = factory.create( rs );
            return res;
        }
    };

    /**
     * Same as depthOneFactory: the object comes straight from factory.
     */
    public static ObjectPool.Factory<Salle> completeFactory = new ObjectPool.Factory<Salle>()
    {
        @Override
        public Salle create( ResultSet rs ) throws SQLException
        {
            final Salle res = factory.create( rs );
            return res;
        }
    };

    /**
     * The pool is built on the plain factory, so pooled objects are read by column name.
     */
    public static ObjectPool<Salle> objectPool = new ObjectPool<Salle>( factory );
    
    public void insertSmart( 
    QueryConsumer.NonSelectConsumer qcOrNull,
String _nom_salle ,
BigDecimal _tarif_sem_ht ,
BigDecimal _tarif_sem_soir_ht ,
BigDecimal _tarif_wke_ht ,
BigDecimal _tarif_wke_soir_ht ,
BigDecimal _superficie
            ) throws SQLException
            { 
                // Passes the six values in userFields order; id_salle and ctime are not passed.
                getTable().insertSmart( qcOrNull,  new Object[] {
                        _nom_salle,
_tarif_sem_ht,
_tarif_sem_soir_ht,
_tarif_wke_ht,
_tarif_wke_soir_ht,
_superficie
                } );
            }

    


    @Override
    public Object get( Col c )
    {
        // Any Col that does not belong to this table falls through to return null; a null c throws
        // NullPointerException, as does any switch on a null enum.
        switch( c )
        {
            case ctime : return this.ctime;
            case id_salle : return this.id_salle;
            case nom_salle : return this.nom_salle;
            case superficie : return this.superficie;
            case tarif_sem_ht : return this.tarif_sem_ht;
            case tarif_sem_soir_ht : return this.tarif_sem_soir_ht;
            case tarif_wke_ht : return this.tarif_wke_ht;
            case tarif_wke_soir_ht : return this.tarif_wke_soir_ht;
        }
        return null;  
    }

    @Override
    public Object getForeign( Col c )
    {
        switch( c )
        {
        }
        return null;
    }
    
    @Override
    public TableView getTable() { return table; }

    @Override
    public List<Column> getColumns() { return columns; }
   
    @Override
    public List<Col> getPrimary() { return primaryFields; }

    @Override
    public List<Col> getMandatory() { return mandatoryFields; }
    
    @Override
    public List<Col> getUserInput() { return userFields; }

    @Override
    public String toString() 
    {
        // Strings concatenation prints null fields as "null" and quotes only the name: id 3, name
        // A and all other fields null gives "3 'A' null null null null null null".
        return "" + id_salle + " " + "'" + nom_salle + "'" + " " + tarif_sem_ht + " " + tarif_sem_soir_ht + " " + tarif_wke_ht + " " + tarif_wke_soir_ht + " " + superficie + " " + ctime ;
    }
}
