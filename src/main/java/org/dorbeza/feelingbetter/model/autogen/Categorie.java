/*
 * Maps rows of the categorie table to objects holding an id and a name, and describes that table's
 * columns, key, mandatory and user-entered fields to generic code through AutoGenIF. Factories
 * build instances from a ResultSet, or empty ones when it is null, and the object pool is created
 * with the plain factory. fillFromDB reads a row by position or by column name, and get exposes
 * each field by its Col.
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

public class Categorie implements AutoGenIF
{
	public static final TableView table = TableView.categorie;

	/**
	 * The entry order, id then name, is the same order fillFromDB uses when reading by index.
	 */
	public static final List<Column> columns = Arrays.asList(
		new Column(table,Col.id_categorie,DataTypes.INT,null, null, null,true, true, false, false),
		new Column(table,Col.nom_categorie,DataTypes.VARCHAR,200, null, null,false, false, true, true));

	public static final List<Col> primaryFields = Arrays.asList(Col.id_categorie);
	public static final List<Col> mandatoryFields = Arrays.asList(Col.nom_categorie);
	public static final List<Col> userFields = Arrays.asList(Col.nom_categorie);

	public static ObjectPool.Factory<Categorie> factory = new ObjectPool.Factory<Categorie>() {
		@Override
		public Categorie create(ResultSet rs) throws SQLException {
			// A null result set yields an empty Categorie; otherwise the row is read by column
			// name, not by position.
			return rs==null ? new Categorie() : new Categorie(rs,false);
		}};

	/** only retrieving the "first level" foreign objects, as if they were "dummies" */
	public static ObjectPool.Factory<Categorie> depthOneFactory = new ObjectPool.Factory<Categorie>() {
		@Override
		public Categorie create(ResultSet rs) throws SQLException {
			// With no foreign columns to load, this and completeFactory produce the same object as
			// the plain factory.
			Categorie res= factory.create(rs);
			return res;
		}};
	/** not yet supporting more than one level */
	public static ObjectPool.Factory<Categorie> completeFactory = new ObjectPool.Factory<Categorie>() {
		@Override
		public Categorie create(ResultSet rs) throws SQLException {
			Categorie res= factory.create(rs);
			return res;
		}};

	public static ObjectPool<Categorie> objectPool=new ObjectPool<Categorie>(factory);

	public static TableForm<Categorie> getForm()
	{
		return new TableForm<Categorie>(new Categorie());
	}

	// fields
	public Integer id_categorie;
	public String nom_categorie;

	/** for loading forms */
	public Categorie() {
	}
	public Categorie(Integer _id_categorie, String _nom_categorie) {
		this.id_categorie=_id_categorie;
		this.nom_categorie=_nom_categorie;
	}
	public static final Categorie dummy=new Categorie();


	/** index or name
	 * @throws SQLException */
	public Categorie(ResultSet rs,boolean byIndex) throws SQLException {
		fillFromDB(rs,byIndex);
	}

	public void fillFromDB(ResultSet rs,boolean byIndex) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull, checked right after each read, turns that
		// back into null.
		id_categorie=byIndex ? rs.getInt(1):Col.id_categorie.get(rs,Integer.class);
		if (rs.wasNull()) id_categorie=null;

		// Reading by index assumes the query selects the id first and the name second.
		nom_categorie=byIndex ? rs.getString(2):Col.nom_categorie.get(rs,String.class);
		if (rs.wasNull()) nom_categorie=null;

	}

	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull,
		String _nom_categorie) throws SQLException {
		// Only the name, the single user field, is passed; no id value is given.
		getTable().insertSmart(qcOrNull, new Object[]{_nom_categorie});
	}

	/**
	 * Col values not handled here return null.
	 */
	public Object get(Col c) {
		switch(c) {
		case id_categorie: return id_categorie;
		case nom_categorie: return nom_categorie;
		}
		return null;
	}

	/**
	 * Categorie has no foreign columns, so this always returns null.
	 */
	public Object getForeign(Col c) {
		switch(c) {
		}
		return null;
	}

	@Override
	public TableView getTable() {return table;}
	@Override
	public List<Column> getColumns() {return columns;}
	@Override
	public List<Col> getPrimary() {return primaryFields;}
	@Override
	public List<Col> getMandatory() {return mandatoryFields;}
	@Override
	public List<Col> getUserInput() {return userFields;}

	@Override
	public String toString() {
		// For example, id 3 and name Fruits give 3 'Fruits', and an empty object gives null
		// 'null'.
		return id_categorie+" "+"'"+nom_categorie+"'";
	}
}
