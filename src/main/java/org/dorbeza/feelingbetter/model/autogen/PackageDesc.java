/*
 * Maps rows of the package_desc table to objects and back. Static lists describe the table's
 * columns, its composite key, its mandatory fields and its user-editable fields, and the AutoGenIF
 * getters return them. Three factories build instances from a ResultSet's current row: the plain
 * one reads only this table's columns, and the other two also fill the linked ProduitDesc. A
 * shared object pool is built on the plain factory. get and getForeign give generic access to
 * fields by Col.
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

@SuppressWarnings({"unused", "SuspiciousMethodCalls", "UnusedReturnValue"})
public class PackageDesc implements AutoGenIF{
	public static final TableView table = TableView.package_desc;
	// The order here (id_produit, type, regex_categorie, regex_discipline, nb_cours) matches the
	// positions 1 to 5 read in fillFromDB and the array order passed in insertSmart, so the three
	// must change together.
	public static final List<Column> columns = Arrays.asList(
			new Column(TableView.package_desc, Col.id_produit, DataTypes.INT, null, null, "ProduitDesc", true, false, true, true),
			new Column(TableView.package_desc, Col.type, DataTypes.CHAR, null, null, null, true, false, true, true),
			new Column(TableView.package_desc, Col.regex_categorie, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
			new Column(TableView.package_desc, Col.regex_discipline, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
			new Column(TableView.package_desc, Col.nb_cours, DataTypes.INT, null, null, null, false, false, false, true));
	// The key is the pair id_produit and type together, and the same pair is the only mandatory
	// input.
	public static final List<Col> primaryFields = Arrays.asList(
			Col.id_produit, Col.type);
	public static final List<Col> mandatoryFields = Arrays.asList(
			Col.id_produit, Col.type);
	public static final List<Col> userFields = Arrays.asList(
			Col.id_produit, Col.type, Col.regex_categorie, Col.regex_discipline, Col.nb_cours);
	
	public static ObjectPool.Factory<PackageDesc> factory = new ObjectPool.Factory<PackageDesc>() {
		@Override public PackageDesc create(ResultSet rs) throws SQLException {
			// A null ResultSet yields an empty instance with every field null; otherwise columns
			// are read by name, not by position.
			return rs == null ? new PackageDesc() : new PackageDesc(rs, false);
		}
	};
	public static ObjectPool.Factory<PackageDesc> depthOneFactory = new ObjectPool.Factory<PackageDesc>() {
		@Override public PackageDesc create(ResultSet rs) throws SQLException  {
			// The product is read from the same current row of rs as this object's own columns.
			PackageDesc res = PackageDesc.factory.create(rs);
			res.produit = ProduitDesc.factory.create(rs);
			return res;
		}
	};
	public static ObjectPool.Factory<PackageDesc> completeFactory = new ObjectPool.Factory<PackageDesc>() {
		@Override public PackageDesc create(ResultSet rs) throws SQLException  {
			PackageDesc res = PackageDesc.factory.create(rs);
			// Differs from depthOneFactory only in filling the product through
			// ProduitDesc.completeFactory instead of its plain factory.
			res.produit = ProduitDesc.completeFactory.create(rs);
			return res;
		}
	};
	
	// Because the pool uses the plain factory, objects it creates have produit left null.
	public static ObjectPool<PackageDesc> objectPool = new ObjectPool<>(factory);
	
	// produit is the object behind id_produit; only depthOneFactory and completeFactory set it,
	// and getForeign returns it.
	public Integer id_produit;	//foreign
	public ProduitDesc produit;
	// The column is a CHAR, but the value is held as a Byte.
	public Byte type;
	public String regex_categorie;
	public String regex_discipline;
	public Integer nb_cours;
	
	// Shared instance with all fields null.
	public static final PackageDesc dummy = new PackageDesc();
	
	public static TableForm<PackageDesc> getForm() {
		return new TableForm<>(new PackageDesc());
	}
	
	public PackageDesc() {}
	
	public PackageDesc(Integer id_produit, Byte type, String regex_categorie, String regex_discipline, Integer nb_cours) {
		this.id_produit = id_produit;
		this.type = type;
		this.regex_categorie = regex_categorie;
		this.regex_discipline = regex_discipline;
		this.nb_cours = nb_cours;
	}
	
	public PackageDesc(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}
	
	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		this.id_produit = byIndex ? rs.getInt(1) : Col.id_produit.get(rs, Integer.class);
		// getInt returns 0 for SQL NULL, so wasNull must be checked right after each
		// read, before the next column is read.
		if (rs.wasNull()) this.id_produit = null;
		// By position, the first character of the CHAR is cast to a byte; for example, "A" becomes
		// 65.
		this.type = byIndex ? (byte) rs.getString(2).charAt(0) : Col.type.get(rs, Byte.class);
		if (rs.wasNull()) this.type = null;
		this.regex_categorie = byIndex ? rs.getString(3) : Col.regex_categorie.get(rs, String.class);
		if (rs.wasNull()) this.regex_categorie = null;
		this.regex_discipline = byIndex ? rs.getString(4) : Col.regex_discipline.get(rs, String.class);
		if (rs.wasNull()) this.regex_discipline = null;
		this.nb_cours = byIndex ? rs.getInt(5) : Col.nb_cours.get(rs, Integer.class);
		if (rs.wasNull()) this.nb_cours = null;
	}
	
	// The inserted values come from the arguments, not from this object's fields; this object only
	// supplies the table.
	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_produit, Byte _type, String _regex_categorie, String _regex_discipline, Integer _nb_cours) throws SQLException {
		this.getTable().insertSmart(qcOrNull, new Object[] {_id_produit, _type, _regex_categorie, _regex_discipline, _nb_cours});
	}
	
	@Override
	public Object get(Col c) {
		switch(c) {
			case id_produit: return this.id_produit;
			case type: return this.type;
			case regex_categorie: return this.regex_categorie;
			case regex_discipline: return this.regex_discipline;
			case nb_cours: return this.nb_cours;
		}
		// Any Col that is not one of this table's five columns gives null.
		return null;
	}
	
	@Override
	public Object getForeign(Col c) {
		switch(c) {
			case id_produit: return this.produit;
		}
		// Only id_produit has a linked object; every other Col gives null.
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
	public String toString() {
		// String fields are quoted, and nulls print as the word null; for example, id 3, type 65,
		// no regexes and 5 courses give: 3 65 'null' 'null' 5.
		return this.id_produit + " " + this.type + " "
				+ "'" + this.regex_categorie + "'" + " "
				+ "'" + this.regex_discipline + "'" + " "
				+ this.nb_cours;
	}
}
