/*
 * Maps rows of the locataire table to mutable objects with one integer key, id_personne, and three
 * text columns, and publishes the table's column metadata as static lists that the AutoGenIF
 * getters return. Rows become instances through fillFromDB, which reads either by position 1 to 4
 * or by column name through Col.get. The factories build instances from a ResultSet, and the
 * depth-one and complete variants also attach a Personne built from the same row. get and
 * getForeign expose values by Col, and insertSmart forwards to the table view.
 */
package org.dorbeza.feelingbetter.model.autogen;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.DataTypes;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.components.TableForm;

public class Locataire implements AutoGenIF{

	// Table data
	public static final TableView table = TableView.locataire;
	/**
	 * Listed in the same order as the positional reads in fillFromDB, where index 1 is id_personne
	 * through index 4 for fn_contact.
	 */
	public static final List<Column> columns = Arrays.asList(
			new Column(TableView.locataire, Col.id_personne	, DataTypes.INT	, null,	null, "Personne",true	,false	,true,true),
			new Column(TableView.locataire, Col.entreprise	, DataTypes.VARCHAR	, 50,	null, null,false	,false	,false,true),
			new Column(TableView.locataire, Col.siret	, DataTypes.VARCHAR	, 50,	null, null,false	,false	,false,true),
			new Column(TableView.locataire, Col.fn_contact	, DataTypes.VARCHAR	, 50,	null, null,false	,false	,false,true)
	);
	/**
	 * id_personne is the only primary key column and the only mandatory one.
	 */
	public static final List<Col> primaryFields = Arrays.asList(Col.id_personne);
	public static final List<Col> mandatoryFields = Arrays.asList(Col.id_personne);
	public static final List<Col> userFields = Arrays.asList(Col.id_personne	,Col.entreprise	,Col.siret	,Col.fn_contact);

	// ObjectPool data
	public static ObjectPool.Factory<Locataire> factory = new ObjectPool.Factory<Locataire>() { public Locataire create(ResultSet rs) throws SQLException { return rs == null ? new Locataire() : new Locataire(rs, false); } };
	/**
	 * Hands the same row to Personne.factory, so personne is built from this row's columns; with a
	 * null row both objects come from a null ResultSet.
	 */
	public static ObjectPool.Factory<Locataire> depthOneFactory = new ObjectPool.Factory<Locataire>() { public Locataire create(ResultSet rs) throws SQLException { Locataire res = Locataire.factory.create(rs); res.personne=Personne.factory.create(rs); return res; } };
	public static ObjectPool.Factory<Locataire> completeFactory = new ObjectPool.Factory<Locataire>() { public Locataire create(ResultSet rs) throws SQLException { Locataire res = Locataire.factory.create(rs); res.personne=Personne.completeFactory.create(rs); return res; } };
	/**
	 * Pooled instances come from the plain factory, so their personne stays null.
	 */
	public static ObjectPool<Locataire> objectPool = new ObjectPool<>(Locataire.factory);
	
	// Instance data
	public Integer			id_personne	;
	/**
	 * No constructor and not fillFromDB sets this; only depthOneFactory and completeFactory assign
	 * it.
	 */
	public Personne			personne	;
	public String			entreprise	;
	public String			siret	;
	public String			fn_contact	;
	
	public static final Locataire dummy = new Locataire();

	public static TableForm<Locataire> getForm() { return new TableForm<Locataire>(new Locataire()); }

	// Standard constructor
	public Locataire(){	}
	public Locataire(	Integer			_id_personne	,
			String			_entreprise	,
			String			_siret	,
			String			_fn_contact	)
	{

		this.id_personne	= _id_personne;
		this.entreprise	= _entreprise;
		this.siret	= _siret;
		this.fn_contact	= _fn_contact;
	}
	// Constructor from database
	public Locataire(ResultSet rs, boolean byIndex) throws SQLException{
		fillFromDB(rs, byIndex);
	}

	// Constructor tool
	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// getInt returns 0 for SQL NULL, so without the wasNull check a missing id would read as 0
		// instead of null.
		this.id_personne	= byIndex ? rs.getInt(1)	     : Col.id_personne	.get(rs,Integer.class);	         if(rs.wasNull()) {this.id_personne	=null;}
		this.entreprise	= byIndex ? rs.getString(2)	     : Col.entreprise	.get(rs,String.class);	         if(rs.wasNull()) {this.entreprise	=null;}
		this.siret	= byIndex ? rs.getString(3)	     : Col.siret	.get(rs,String.class);	         if(rs.wasNull()) {this.siret	=null;}
		this.fn_contact	= byIndex ? rs.getString(4)	     : Col.fn_contact	.get(rs,String.class);	         if(rs.wasNull()) {this.fn_contact	=null;}
	}
	
	/**
	 * The instance's own fields play no part; only the arguments reach the table view.
	 */
	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_personne,	String _entreprise,	String _siret,	String _fn_contact) throws SQLException {
		getTable().insertSmart(qcOrNull, _id_personne, _entreprise, _siret, _fn_contact);
	}

	@Override
	public Object get(Col c) {
		// A Col from another table also yields null, so callers cannot tell it from a null value.
		switch (c) {
		case id_personne: 	return id_personne;
		case entreprise: 	return entreprise;
		case fn_contact: 	return fn_contact;
		case siret: 	return siret;
		default: return null;
		}
	}
	@Override
	public Object getForeign(Col c) {
		switch (c) {
		// Null unless the object came from depthOneFactory or completeFactory.
		case id_personne: 	return personne;
		default: return null;
		}
	}
	
	@Override
	public TableView getTable() {
		return table;
	}

	@Override
	public List<Column> getColumns() {
		return columns;
	}

	@Override
	public List<Col> getPrimary() {
		return primaryFields;
	}

	@Override
	public List<Col> getMandatory() {
		return mandatoryFields;
	}

	@Override
	public List<Col> getUserInput() {
		return userFields;
	}

	@Override
	public String toString() 
	{
		// For id 7, entreprise "ABC", siret null and fn_contact "x" this gives 7 'ABC' 'null' 'x'.
		return id_personne + " '" + entreprise + "' '" + siret + "' '" + fn_contact + "'";
	}
	

}
