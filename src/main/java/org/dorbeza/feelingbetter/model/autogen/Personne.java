/*
 * Maps one row of the personne table to a Java object: the static lists describe the table (column
 * types, sizes, enum values and flags, key, mandatory and user-entered columns), while the public
 * fields hold one row's values. A row is loaded either by column name through the factories and
 * the object pool, or by position with fillFromDB(rs, true). get(Col) exposes those values
 * generically, and insertSmart hands user-entered values to the shared TableView in userFields
 * order.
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

public class Personne implements AutoGenIF{
  public static final TableView table = TableView.personne;//shortcut
  /**
   * Column order matches the 1-based positions fillFromDB reads when byIndex is true, so adding or
   * moving a column here means renumbering there. The first two flags are true only for
   * id_personne, the third only for nom and prenom (as in mandatoryFields), and the fourth is
   * false exactly for the columns missing from userFields.
   */
  public static final List<Column> columns = Arrays.asList(
    new Column(TableView.personne, Col.id_personne, DataTypes.INT, null, null, null, true, true, false, false),
    new Column(TableView.personne, Col.civilite, DataTypes.ENUM, null, Arrays.asList("Mr","Mme","Mlle"), null, false, false, false, true),
    new Column(TableView.personne, Col.nom, DataTypes.VARCHAR, 50, null, null, false, false, true, true),
    new Column(TableView.personne, Col.prenom, DataTypes.VARCHAR, 50, null, null, false, false, true, true),
    new Column(TableView.personne, Col.naissance, DataTypes.DATE, null, null, null, false, false, false, true),
    new Column(TableView.personne, Col.adresse, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
    new Column(TableView.personne, Col.complement, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
    new Column(TableView.personne, Col.code_postal, DataTypes.VARCHAR, 10, null, null, false, false, false, true),
    new Column(TableView.personne, Col.ville, DataTypes.VARCHAR, 50, null, null, false, false, false, true),
    new Column(TableView.personne, Col.tel_portable, DataTypes.VARCHAR, 30, null, null, false, false, false, true),
    new Column(TableView.personne, Col.tel_domicile, DataTypes.VARCHAR, 30, null, null, false, false, false, true),
    new Column(TableView.personne, Col.tel_travail, DataTypes.VARCHAR, 30, null, null, false, false, false, true),
    new Column(TableView.personne, Col.email, DataTypes.VARCHAR, 50, null, null, false, false, false, true),
    new Column(TableView.personne, Col.notes, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
    new Column(TableView.personne, Col.photo_path, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
    new Column(TableView.personne, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, false, false),
    new Column(TableView.personne, Col.db_tot_paiement, DataTypes.NUMERIC, null, null, null, false, false, false, false),
    new Column(TableView.personne, Col.db_tot_achat, DataTypes.NUMERIC, null, null, null, false, false, false, false),
    new Column(TableView.personne, Col.db_balance, DataTypes.NUMERIC, null, null, null, false, false, false, false)
    );
  public static final List<Col> primaryFields = Arrays.asList(
    Col.id_personne
    );
  /**
   * Only these two columns have the third flag set in columns; keep both lists in step when
   * changing either.
   */
  public static final List<Col> mandatoryFields = Arrays.asList(
    Col.nom, Col.prenom
    );
  /**
   * Leaves out id_personne, ctime and the three db_ totals; its order is the order insertSmart
   * packs its arguments.
   */
  public static final List<Col> userFields = Arrays.asList(
      Col.civilite, Col.nom, Col.prenom, Col.naissance, Col.adresse, Col.complement, Col.code_postal, Col.ville, Col.tel_portable, Col.tel_domicile, Col.tel_travail, Col.email, Col.notes, Col.photo_path
      );
  public static ObjectPool.Factory<Personne> factory = new ObjectPool.Factory<Personne>() {
    @Override
    public Personne create(ResultSet rs) throws SQLException {
      // A null ResultSet yields an empty instance with every field null; otherwise the row is read
      // by column name, not by position.
      return rs == null ? new Personne() : new Personne(rs, false);
    }
  };
  /**
   * Delegates to factory unchanged; with getForeign returning null for every column there are no
   * linked objects to load at a greater depth.
   */
  public static ObjectPool.Factory<Personne> depthOneFactory = new ObjectPool.Factory<Personne>() {//dummy
    @Override
    public Personne create(ResultSet rs) throws SQLException {
      Personne res = factory.create(rs);
      return res;
    }
  };
  /**
   * Same as depthOneFactory: no extra loading beyond the plain row.
   */
  public static ObjectPool.Factory<Personne> completeFactory = new ObjectPool.Factory<Personne>() {//dummy
    @Override
    public Personne create(ResultSet rs) throws SQLException {
      Personne res = factory.create(rs);
      return res;
    }
  };
  /**
   * Built on the plain factory, so objects created through the pool are filled by column name.
   */
  public static ObjectPool<Personne> objectPool = new ObjectPool<Personne>(factory);
  /**
   * Each field mirrors one entry of columns; null stands for SQL NULL, since fillFromDB resets a
   * field whenever wasNull reports one.
   */
  public Integer id_personne;
  public String civilite;
  public String nom;
  public String prenom;
  public Date naissance;
  public String adresse;
  public String complement;
  public String code_postal;
  public String ville;
  public String tel_portable;
  public String tel_domicile;
  public String tel_travail;
  public String email;
  public String notes;
  public String photo_path;
  public Date ctime;
  public BigDecimal db_tot_paiement;
  public BigDecimal db_tot_achat;
  public BigDecimal db_balance;
  
  /**
   * Shared static instance with all fields null; changing its fields affects every user of it.
   */
  public static final Personne dummy = new Personne();
  /**
   * Each call wraps a new empty Personne rather than dummy, so forms never share state.
   */
  public static TableForm<Personne> getForm(){return new TableForm<>(new Personne());}
  public Personne(){}//dummy
  public Personne(Integer id_personne,String civilite,String nom,String prenom,Date naissance,String adresse,String complement,String code_postal,String ville,String tel_portable,String tel_domicile,String tel_travail,String email,String notes,String photo_path,Date ctime,BigDecimal db_tot_paiement,BigDecimal db_tot_achat,BigDecimal db_balance){
    this.id_personne = id_personne;
    this.civilite = civilite;
    this.nom = nom;
    this.prenom = prenom;
    this.naissance = naissance;
    this.adresse = adresse;
    this.complement = complement;
    this.code_postal = code_postal;
    this.ville = ville;
    this.tel_portable = tel_portable;
    this.tel_domicile = tel_domicile;
    this.tel_travail = tel_travail;
    this.email = email;
    this.notes = notes;
    this.photo_path = photo_path;
    this.ctime = ctime;
    this.db_tot_paiement = db_tot_paiement;
    this.db_tot_achat = db_tot_achat;
    this.db_balance = db_balance;
  }
  /**
   * With byIndex true the ResultSet must have exactly the columns in the order of the columns
   * list, e.g. position 3 must be nom.
   */
  public Personne(ResultSet rs, boolean byIndex) throws SQLException{
    this.fillFromDB(rs, byIndex);
  }
  @Override
  public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
    // The wasNull check must follow each read directly, because it reports only the last column
    // read; getInt returns 0 for NULL, so without it a NULL id would become 0.
    id_personne = byIndex ? rs.getInt(1) : Col.id_personne.get(rs, Integer.class) ; if(rs.wasNull()) id_personne = null;
    civilite = byIndex ? rs.getString(2) : Col.civilite.get(rs, String.class) ; if(rs.wasNull()) civilite = null;
    nom = byIndex ? rs.getString(3) : Col.nom.get(rs, String.class) ; if(rs.wasNull()) nom = null;
    prenom = byIndex ? rs.getString(4) : Col.prenom.get(rs, String.class) ; if(rs.wasNull()) prenom = null;
    // Read as a JDBC date, so any time of day is dropped, unlike ctime below.
    naissance = byIndex ? rs.getDate(5) : Col.naissance.get(rs, Date.class) ; if(rs.wasNull()) naissance = null;
    adresse = byIndex ? rs.getString(6) : Col.adresse.get(rs, String.class) ; if(rs.wasNull()) adresse = null;
    complement = byIndex ? rs.getString(7) : Col.complement.get(rs, String.class) ; if(rs.wasNull()) complement = null;
    code_postal = byIndex ? rs.getString(8) : Col.code_postal.get(rs, String.class) ; if(rs.wasNull()) code_postal = null;
    ville = byIndex ? rs.getString(9) : Col.ville.get(rs, String.class) ; if(rs.wasNull()) ville = null;
    tel_portable = byIndex ? rs.getString(10) : Col.tel_portable.get(rs, String.class) ; if(rs.wasNull()) tel_portable = null;
    tel_domicile = byIndex ? rs.getString(11) : Col.tel_domicile.get(rs, String.class) ; if(rs.wasNull()) tel_domicile = null;
    tel_travail = byIndex ? rs.getString(12) : Col.tel_travail.get(rs, String.class) ; if(rs.wasNull()) tel_travail = null;
    email = byIndex ? rs.getString(13) : Col.email.get(rs, String.class) ; if(rs.wasNull()) email = null;
    notes = byIndex ? rs.getString(14) : Col.notes.get(rs, String.class) ; if(rs.wasNull()) notes = null;
    photo_path = byIndex ? rs.getString(15) : Col.photo_path.get(rs, String.class) ; if(rs.wasNull()) photo_path = null;
    // Read with getTimestamp and stored as a Date, keeping the time of day for this TIMESTAMP
    // column.
    ctime = byIndex ? rs.getTimestamp(16) : Col.ctime.get(rs, Date.class) ; if(rs.wasNull()) ctime = null;
    // The three NUMERIC totals keep their exact decimal value as BigDecimal instead of going
    // through floating point.
    db_tot_paiement = byIndex ? rs.getBigDecimal(17) : Col.db_tot_paiement.get(rs, BigDecimal.class) ; if(rs.wasNull()) db_tot_paiement = null;
    db_tot_achat = byIndex ? rs.getBigDecimal(18) : Col.db_tot_achat.get(rs, BigDecimal.class) ; if(rs.wasNull()) db_tot_achat = null;
    db_balance = byIndex ? rs.getBigDecimal(19) : Col.db_balance.get(rs, BigDecimal.class) ; if(rs.wasNull()) db_balance = null;
  }
  //Passes the user fields, in column order, to the table's insertSmart.
  public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, String _civilite,String _nom,String _prenom,Date _naissance,String _adresse,String _complement,String _code_postal,String _ville,String _tel_portable,String _tel_domicile,String _tel_travail,String _email,String _notes,String _photo_path)throws SQLException{
    // Array order must match userFields: swapping _nom and _prenom here would hand the table each
    // value under the other column.
    getTable().insertSmart(qcOrNull, new Object[]{_civilite,_nom,_prenom,_naissance,_adresse,_complement,_code_postal,_ville,_tel_portable,_tel_domicile,_tel_travail,_email,_notes,_photo_path});
  }
  @Override
  public Object get(Col c) {
    // Any Col that is not a column of this table falls to default and yields null, the same as a
    // column holding NULL.
    switch(c){
      case id_personne:return id_personne;
      case civilite:return civilite;
      case nom:return nom;
      case prenom:return prenom;
      case naissance:return naissance;
      case adresse:return adresse;
      case complement:return complement;
      case code_postal:return code_postal;
      case ville:return ville;
      case tel_portable:return tel_portable;
      case tel_domicile:return tel_domicile;
      case tel_travail:return tel_travail;
      case email:return email;
      case notes:return notes;
      case photo_path:return photo_path;
      case ctime:return ctime;
      case db_tot_achat:return db_tot_achat;
      case db_tot_paiement:return db_tot_paiement;
      case db_balance:return db_balance;
      default: return null;
    }
  }
  @Override
  public Object getForeign(Col c) {
    // The switch has only a default branch, so every column, including the key, yields null.
    switch(c.ordinal()){
      default:
        return null;
    }
  }
  @Override
  public TableView getTable() {
    // Every instance returns the same static TableView.personne.
    return table;
  }
  @Override
  public List<Column> getColumns(){
    // The shared static list is returned, not a copy; Arrays.asList lists reject add and remove
    // but allow set, which would change the metadata for every instance.
    return columns;
  }
  @Override
  public List<Col> getPrimary(){
    // The key is the single column id_personne.
    return primaryFields;
  }
  @Override
  public List<Col> getMandatory(){
    return mandatoryFields;
  }
  @Override
  public List<Col> getUserInput(){
    // Same shared list that fixes the argument order of insertSmart.
    return userFields;
  }
  @Override
  public String toString(){
    // Text values are wrapped in single quotes while numbers, dates and totals are not, and nulls
    // print as null or 'null'; e.g. id 3 with civilite Mr starts as 3 'Mr' followed by the quoted
    // names.
    return ""+id_personne+" "+"'"+civilite+"'"+" "+"'"+nom+"'"+" "+"'"+prenom+"'"+" "+naissance+" "+"'"+adresse+"'"+" "+"'"+complement+"'"+" "+"'"+code_postal+"'"+" "+"'"+ville+"'"+" "+"'"+tel_portable+"'"+" "+"'"+tel_domicile+"'"+" "+"'"+tel_travail+"'"+" "+"'"+email+"'"+" "+"'"+notes+"'"+" "+"'"+photo_path+"'"+" "+ctime+" "+db_tot_paiement+" "+db_tot_achat+" "+db_balance;
  }
}
