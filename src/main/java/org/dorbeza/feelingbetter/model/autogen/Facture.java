/*
 * Maps rows of the facture table to mutable objects and describes that table's columns to generic
 * database and form code. The static lists hold the column metadata and the primary, mandatory and
 * user-input fields, and the AutoGenIF getters return them so callers can work without knowing
 * this class. Rows become objects through factory, which reads columns by name. depthOneFactory
 * and completeFactory also build the linked Personne from the same result set. get and getForeign
 * expose values by Col, and insertSmart passes user values to the table in userFields order.
 */
package org.dorbeza.feelingbetter.model.autogen;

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

public class Facture implements AutoGenIF {
	public static final TableView table = TableView.facture;
	/**
	 * The list order matches the positions 1 to 9 that fillFromDB reads when byIndex is true, so
	 * reordering one without the other misreads rows.
	 */
	public static final List<Column> columns = Arrays.asList(new Column[] {
			new Column(TableView.facture, Col.id_facture, DataTypes.INT, null, null, null, true, true, false, false),
			new Column(TableView.facture, Col.id_personne, DataTypes.INT, null, null, "Personne", false, false, true, true),
			new Column(TableView.facture, Col.num_facture, DataTypes.INT, null, null, null, false, false, true, true),
			new Column(TableView.facture, Col.nom_facture, DataTypes.VARCHAR, 20, null, null, false, false, true, true),
			new Column(TableView.facture, Col.fichier, DataTypes.VARCHAR, 50, null, null, false, false, false, true),
			new Column(TableView.facture, Col.montant, DataTypes.INT, null, null, null, false, false, false, true),
			new Column(TableView.facture, Col.commentaire, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
			new Column(TableView.facture, Col.annulee, DataTypes.BOOL, null, null, null, false, false, true, true),
			new Column(TableView.facture, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false)
	});
	public static final List<Col> primaryFields = Arrays.asList(new Col[] {
			Col.id_facture
	});
	/**
	 * ctime is mandatory but absent from userFields, while id_facture is in neither list.
	 */
	public static final List<Col> mandatoryFields = Arrays.asList(new Col[] {
			Col.id_personne, 
			Col.num_facture, 
			Col.nom_facture, 
			Col.annulee, 
			Col.ctime
	});
	public static final List<Col> userFields = Arrays.asList(new Col[] {
			Col.id_personne, 
			Col.num_facture, 
			Col.nom_facture, 
			Col.fichier, 
			Col.montant, 
			Col.commentaire, 
			Col.annulee
	});
	/**
	 * A null result set yields an empty Facture; otherwise every column is read by name, and
	 * personne stays null.
	 */
	public static ObjectPool.Factory<Facture> factory = new ObjectPool.Factory<Facture>() {
		public Facture create(ResultSet rs) throws SQLException {
			return rs == null ? new Facture() : new Facture(rs, false);
		}
	};
	/**
	 * Reads the facture columns and then a Personne from the same row, so the query must return
	 * both tables' columns. id_personne still comes from the facture column.
	 */
	public static ObjectPool.Factory<Facture> depthOneFactory = new ObjectPool.Factory<Facture>() {
		public Facture create(ResultSet rs) throws SQLException {
			Facture res = Facture.factory.create(rs);
			res.personne = Personne.factory.create(rs);
			return res;
		}
	};
	/**
	 * Same as depthOneFactory except that the Personne is built with its completeFactory.
	 */
	public static ObjectPool.Factory<Facture> completeFactory = new ObjectPool.Factory<Facture>() {
		public Facture create(ResultSet rs) throws SQLException {
			Facture res = Facture.factory.create(rs);
			res.personne = Personne.completeFactory.create(rs);
			return res;
		}
	};
	/**
	 * The pool uses the plain factory, so that factory leaves personne unset on the objects it
	 * creates.
	 */
	public static ObjectPool<Facture> objectPool = new ObjectPool<>(factory);
	public static TableForm<Facture> getForm(){
		return new TableForm<Facture>(new Facture());
	}
	public Integer id_facture;
	public Integer id_personne;
	public Personne personne;
	public Integer num_facture;
	public String nom_facture;
	public String fichier;
	public Integer montant;
	public String commentaire;
	public Boolean annulee;
	public Date ctime;
	public static final Facture dummy = new Facture();
	public Facture() {
	}
	public Facture(Integer id_facture, Integer id_personne, Integer num_facture, String nom_facture, String fichier, Integer montant, String commentaire, Boolean annulee, Date ctime) {
		this.id_facture = id_facture;
		this.id_personne = id_personne;
		this.num_facture = num_facture;
		this.nom_facture = nom_facture;
		this.fichier = fichier;
		this.montant = montant;
		this.commentaire = commentaire;
		this.annulee = annulee;
		this.ctime = ctime;
	}
	/**
	 * With byIndex true, columns are read by position, so the SELECT must list them in the order
	 * of the columns list.
	 */
	public Facture(ResultSet rs, boolean byIndex) throws SQLException{
		fillFromDB(rs, byIndex);
	}
	/**
	 * getInt and getBoolean return 0 and false for SQL NULL, so each wasNull check turns those
	 * back into null. For example, a NULL montant yields null rather than 0.
	 */
	@Override public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException{
		id_facture = byIndex ? rs.getInt(1) : Col.id_facture.get(rs, Integer.class);
		if(rs.wasNull()) id_facture = null;
		id_personne = byIndex ? rs.getInt(2) : Col.id_personne.get(rs, Integer.class);
		if(rs.wasNull()) id_personne = null;
		num_facture = byIndex ? rs.getInt(3) : Col.num_facture.get(rs, Integer.class);
		if(rs.wasNull()) num_facture = null;
		nom_facture = byIndex ? rs.getString(4) : Col.nom_facture.get(rs, String.class);
		if(rs.wasNull()) nom_facture = null;
		fichier = byIndex ? rs.getString(5) : Col.fichier.get(rs, String.class);
		if(rs.wasNull()) fichier = null;
		montant = byIndex ? rs.getInt(6) : Col.montant.get(rs, Integer.class);
		if(rs.wasNull()) montant = null;
		commentaire = byIndex ? rs.getString(7) : Col.commentaire.get(rs, String.class);
		if(rs.wasNull()) commentaire = null;
		annulee = byIndex ? rs.getBoolean(8) : Col.annulee.get(rs, Boolean.class);
		if(rs.wasNull()) annulee = null;
		ctime = byIndex ? rs.getTimestamp(9) : Col.ctime.get(rs, Date.class);
		if(rs.wasNull()) ctime = null;
	}
	/**
	 * Only getTable() is used, so field values of this instance are ignored. id_facture and ctime
	 * are not passed, and the array follows the userFields order.
	 */
	public void insertSmart( QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_personne, Integer _num_facture, String _nom_facture, String _fichier, Integer _montant, String _commentaire, Boolean _annulee) throws SQLException{
		getTable().insertSmart(qcOrNull, new Object[]{_id_personne, _num_facture, _nom_facture, _fichier, _montant, _commentaire, _annulee});
	}
	/**
	 * Any Col without a case, including columns of other tables, returns null.
	 */
	@Override public Object get( Col c){
		switch(c){
			case id_personne: return this.id_personne;
			case ctime: return this.ctime;
			case montant: return this.montant;
			case commentaire: return this.commentaire;
			case fichier: return this.fichier;
			case id_facture: return this.id_facture;
			case num_facture: return this.num_facture;
			case nom_facture: return this.nom_facture;
			case annulee: return this.annulee;
			default: return null;
		}
	}
	/**
	 * Only id_personne has a linked object, and it is null unless a depth-one or complete factory
	 * filled it.
	 */
	@Override public Object getForeign( Col c){
		switch(c){
			case id_personne: return this.personne;
			default: return null;
		}
	}
	@Override public TableView getTable(){ return table; }
	@Override public List<Column> getColumns(){ return columns; }
	@Override public List<Col> getPrimary(){ return primaryFields; }
	@Override public List<Col> getMandatory(){ return mandatoryFields; }
	@Override public List<Col> getUserInput(){ return userFields; }
	/**
	 * Text fields are wrapped in quotes, and null fields print as null. For example, a row with no
	 * file prints 'null' in that field.
	 */
	@Override public String toString(){
		return this.id_facture + " " + this.id_personne + " " + this.num_facture + " " + "'" + this.nom_facture + "'" + " " + "'" + this.fichier + "'" + " " + this.montant + " " + "'" + this.commentaire + "'" + " " + this.annulee + " " + this.ctime;
	}
}
