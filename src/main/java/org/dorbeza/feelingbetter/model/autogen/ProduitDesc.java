/*
 * Maps the produit_desc table onto a plain Java object: the static lists describe its columns,
 * key, required fields and user-editable fields, and each instance holds one row. Rows come in
 * through fillFromDB, which is called by the ResultSet constructor and, through it, by the pool
 * factories. They go back out through get, toString and insertSmart, which hands the user values
 * to the shared TableView.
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

public class ProduitDesc implements AutoGenIF {

	public static final TableView table = TableView.produit_desc;
	public static final List<Column> columns = Arrays.asList(
	    new Column(table, Col.id_produit, DataTypes.INT, null, null, null, true, true, false, false),
	    new Column(table, Col.type, DataTypes.CHAR, null, null, null, false, false, true, true),
	    new Column(table, Col.nom_produit, DataTypes.VARCHAR, 200, null, null, false, false, true, true),
	    new Column(table, Col.prix, DataTypes.NUMERIC, null, null, null, false, false, true, true),
	    new Column(table, Col.debut, DataTypes.DATE, null, null, null, false, false, true, true),
	    new Column(table, Col.fin, DataTypes.DATE, null, null, null, false, false, true, true),
	    new Column(table, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, false, false)
	);

	public static final List<Col> primaryFields = Arrays.asList(Col.id_produit);
	public static final List<Col> mandatoryFields = Arrays.asList(Col.type, Col.nom_produit, Col.prix, Col.debut, Col.fin);
	/**
	 * Same five columns as mandatoryFields; the key id_produit and the ctime timestamp are left
	 * out, so a form built from userFields never edits them.
	 */
	public static final List<Col> userFields = Arrays.asList(Col.type, Col.nom_produit, Col.prix, Col.debut, Col.fin);

	public static TableForm<ProduitDesc> getForm() {
		return new TableForm<>(new ProduitDesc());
	}
	public static ObjectPool.Factory<ProduitDesc> factory = new ObjectPool.Factory<ProduitDesc>() {
		@Override public ProduitDesc create(ResultSet rs) throws SQLException {
			// A null ResultSet yields an empty instance with every field null; otherwise the row
			// is read by column name, because byIndex is false.
			return rs == null ? new ProduitDesc() : new ProduitDesc(rs, false); 
		}
	};
	public static ObjectPool.Factory<ProduitDesc> depthOneFactory = new ObjectPool.Factory<ProduitDesc>() {
		@Override
		public ProduitDesc create(ResultSet rs) throws SQLException {
			// Returns exactly what factory builds, with nothing added afterwards; getForeign
			// returns null for every column, so there is no related row to load.
			ProduitDesc res = factory.create(rs);
 
			return res;
		}
	};
	public static ObjectPool.Factory<ProduitDesc> completeFactory = new ObjectPool.Factory<ProduitDesc>() {
		@Override
		public ProduitDesc create(ResultSet rs) throws SQLException {
			// Identical to depthOneFactory: both extra depths build the same object as factory.
			ProduitDesc res = factory.create(rs);
 
			return res;
		}
	};
	/**
	 * The pool is built on the plain factory, so pooled instances are filled by column name.
	 */
	public static ObjectPool<ProduitDesc> objectPool = new ObjectPool<ProduitDesc>(factory);
	public Integer id_produit;
	public Byte type;
	public String nom_produit;
	public BigDecimal prix;
	public Date debut;
	public Date fin;
	public Date ctime;

	/**
	 * Shared instance with all fields null; any caller that writes to it changes it for every
	 * other user.
	 */
	public static final ProduitDesc dummy = new ProduitDesc();
	public ProduitDesc() {}
	public ProduitDesc(Integer id_produit, Byte type, String nom_produit, BigDecimal prix, Date debut, Date fin, Date ctime) {
		this.id_produit = id_produit;
		this.type = type;
		this.nom_produit = nom_produit;
		this.prix = prix;
		this.debut = debut;
		this.fin = fin;
		this.ctime = ctime;
	}

	public ProduitDesc(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}

	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// wasNull must be checked right after each read and before the next one, since it reports
		// only the latest column; getInt returns 0 for SQL NULL, so without the check a
		// NULL would become 0. Index reads assume the result columns come in the order of the
		// columns list, 1 to 7.
		id_produit = byIndex ? rs.getInt(1) : Col.id_produit.get(rs, Integer.class);
		if (rs.wasNull()) id_produit = null;
		// By index, the CHAR value is read as a string and its first character is narrowed to a
		// byte, so 'A' (65) stays 65, while 'é' (233) wraps to -23.
		type = byIndex ? (byte) rs.getString(2).charAt(0) : Col.type.get(rs, Byte.class);
		if (rs.wasNull()) type = null;
		nom_produit = byIndex ? rs.getString(3) : Col.nom_produit.get(rs, String.class);
		if (rs.wasNull()) nom_produit = null;
		prix = byIndex ? rs.getBigDecimal(4) : Col.prix.get(rs, BigDecimal.class);
		if (rs.wasNull()) prix = null;
		debut = byIndex ? rs.getDate(5) : Col.debut.get(rs, Date.class);
		if (rs.wasNull()) debut = null;
		fin = byIndex ? rs.getDate(6) : Col.fin.get(rs, Date.class);
		if (rs.wasNull()) fin = null;
		// By index, the timestamp is stored as java.sql.Timestamp, which is a subclass of Date, so
		// the field keeps its time of day.
		ctime = byIndex ? rs.getTimestamp(7) : Col.ctime.get(rs, Date.class);
		if (rs.wasNull()) ctime = null;
	}

	  /**
	   * Passes the five user values in userFields order; id_produit and ctime are not passed, so
	   * the table side must supply them.
	   */
	  public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Byte _type, String _nom_produit, BigDecimal _prix, Date _debut, Date _fin)  throws SQLException {
	    getTable().insertSmart(qcOrNull, _type, _nom_produit, _prix, _debut, _fin);
	  }
	@Override
	public Object get(Col c) {
		// The switch has no default, so a Col from another table falls through to the final return
		// null, just like a column whose value is null.
		switch(c) {
		case id_produit: return id_produit;
		case type: return type;
		case nom_produit: return nom_produit;
		case prix: return prix;
		case debut: return debut;
		case fin: return fin;
		case ctime: return ctime;
		}
		return null;
	}
	@Override
	public Object getForeign(Col c) {
		switch(c) {
		// This table declares no foreign keys, so every column gives null.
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
	public String toString() {
		// Only nom_produit is quoted, so a name that contains spaces stays grouped in the output;
		// null fields print as null.
		return id_produit + " " 
			+ type + " " 
			+ "'" + nom_produit + "'" + " " 
			+ prix + " " 
			+ debut + " " 
			+ fin + " " 
			+ ctime;
	}

}
