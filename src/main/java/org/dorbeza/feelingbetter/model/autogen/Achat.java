/*
 * Maps one row of the achat table to a mutable record with a typed field per column and, for four
 * foreign-key columns, a slot for the related object. Static metadata (column descriptors,
 * primary, mandatory and user-input key lists) is returned through the AutoGenIF getters, so
 * generic code can handle this table like any other. fillFromDB reads a row either by position or
 * by column name. The factories build instances from a result set and can also fill the related
 * objects by chaining the related classes' factories over the same row. get and getForeign give
 * access by column key to the scalar and related values.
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

public class Achat implements AutoGenIF {

	public static final org.dorbeza.feelingbetter.io.db.TableView table = TableView.achat;
	/**
	 * Descriptor order matches the field order and the positional indexes used in fillFromDB, from
	 * id_achat at 1 to ctime at 11. The last two flags of each descriptor line up with
	 * mandatoryFields and userFields below.
	 */
	public static final List<Column> columns = Arrays.asList(
		new Column(TableView.achat, Col.id_achat, DataTypes.INT, null, null, null, true, true, false, false),
		new Column(TableView.achat, Col.id_personne, DataTypes.INT, null, null, "Personne", false, false, true, true),
		new Column(TableView.achat, Col.id_produit, DataTypes.INT, null, null, "ProduitDesc", false, false, true, true),
		new Column(TableView.achat, Col.reductions, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
		new Column(TableView.achat, Col.montant, DataTypes.NUMERIC, null, null, null, false, false, true, true),
		new Column(TableView.achat, Col.debut, DataTypes.DATE, null, null, null, false, false, true, true),
		new Column(TableView.achat, Col.fin, DataTypes.DATE, null, null, null, false, false, true, true),
		new Column(TableView.achat, Col.commentaire, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
		new Column(TableView.achat, Col.id_devis, DataTypes.INT, null, null, "Devis", false, false, false, true),
		new Column(TableView.achat, Col.id_facture, DataTypes.INT, null, null, "Facture", false, false, false, true),
		new Column(TableView.achat, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false)
	);

	/**
	 * Each call wraps a fresh, empty Achat, so forms never share an instance.
	 */
	public static TableForm<Achat> getForm() {
		return new TableForm<Achat>(new Achat());
	}

	public static final List<Col> primaryFields = Arrays.asList( Col.id_achat );
	public static final List<Col> mandatoryFields = Arrays.asList( Col.id_personne, Col.id_produit, Col.montant, Col.debut, Col.fin, Col.ctime );
	/**
	 * Leaves out id_achat and ctime, and its order is the parameter order of insertSmart.
	 */
	public static final List<Col> userFields = Arrays.asList( Col.id_personne, Col.id_produit, Col.reductions, Col.montant, Col.debut, Col.fin, Col.commentaire, Col.id_devis, Col.id_facture );

	/**
	 * A null result set yields an empty instance. Otherwise columns are read by name (byIndex
	 * false), so the row may come from a wider joined query whose columns are not at positions 1
	 * to 11.
	 */
	public static ObjectPool.Factory<Achat> factory = new ObjectPool.Factory<Achat>() {
		public Achat create(ResultSet rs) throws SQLException {
			return rs == null ? new Achat() : new Achat(rs, false);
		}
	};

	/**
	 * Reads the related Personne, ProduitDesc, Devis and Facture from the same row with their
	 * plain factories rather than running new queries, which gives exactly one level of related
	 * objects.
	 */
	public static ObjectPool.Factory<Achat> depthOneFactory = new ObjectPool.Factory<Achat>() {
		public Achat create(ResultSet rs) throws SQLException {
			Achat res = Achat.factory.create(rs);
			res.personne = Personne.factory.create(rs);
			res.produit = ProduitDesc.factory.create(rs);
			res.devis = Devis.factory.create(rs);
			res.facture = Facture.factory.create(rs);
			return res;
		}
	};

	/**
	 * Same as depthOneFactory, but uses each related class's completeFactory, so how deep the
	 * nesting goes depends on those classes.
	 */
	public static ObjectPool.Factory<Achat> completeFactory = new ObjectPool.Factory<Achat>() {
		public Achat create(ResultSet rs) throws SQLException {
			Achat res = Achat.factory.create(rs);
			res.personne = Personne.completeFactory.create(rs);
			res.produit = ProduitDesc.completeFactory.create(rs);
			res.devis = Devis.completeFactory.create(rs);
			res.facture = Facture.completeFactory.create(rs);
			return res;
		}
	};

	/**
	 * Built on the plain factory, so pooled instances carry only scalar values and their
	 * related-object fields stay null.
	 */
	public static ObjectPool<Achat> objectPool = new ObjectPool<Achat>( Achat.factory );

	public Integer id_achat;
	public Integer id_personne;
	public Personne personne;
	public Integer id_produit;
	public ProduitDesc produit;
	public String reductions;
	public java.math.BigDecimal montant;
	public Date debut;
	public Date fin;
	public String commentaire;
	public Integer id_devis;
	public Devis devis;
	public Integer id_facture;
	public Facture facture;
	public Date ctime;

	public static final Achat dummy = new Achat();

	public Achat() {
	}
	public Achat(Integer _id_achat, Integer _id_personne, Integer _id_produit, String _reductions, java.math.BigDecimal _montant, Date _debut, Date _fin, String _commentaire, Integer _id_devis, Integer _id_facture, Date _ctime) {
		this.id_achat = _id_achat;
		this.id_personne = _id_personne;
		this.id_produit = _id_produit;
		this.reductions = _reductions;
		this.montant = _montant;
		this.debut = _debut;
		this.fin = _fin;
		this.commentaire = _commentaire;
		this.id_devis = _id_devis;
		this.id_facture = _id_facture;
		this.ctime = _ctime;
	}
	/**
	 * Delegates to fillFromDB, so the byIndex rules there apply here.
	 */
	public Achat(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}
	/**
	 * With byIndex true, this reads positions 1 to 11 in descriptor order and needs a result set
	 * laid out exactly that way. With false, it looks each value up by its Col name.
	 */
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// each read is followed by wasNull() so SQL NULLs stay null instead of default values
		this.id_achat = byIndex ? rs.getInt(1) : Col.id_achat.get(rs, Integer.class);
		if (rs.wasNull()) {
			this.id_achat = null;
		}
		this.id_personne = byIndex ? rs.getInt(2) : Col.id_personne.get(rs, Integer.class);
		if (rs.wasNull()) {
			this.id_personne = null;
		}
		this.id_produit = byIndex ? rs.getInt(3) : Col.id_produit.get(rs, Integer.class);
		if (rs.wasNull()) {
			this.id_produit = null;
		}
		this.reductions = byIndex ? rs.getString(4) : Col.reductions.get(rs, String.class);
		if (rs.wasNull()) {
			this.reductions = null;
		}
		this.montant = byIndex ? rs.getBigDecimal(5) : Col.montant.get(rs, java.math.BigDecimal.class);
		if (rs.wasNull()) {
			this.montant = null;
		}
		this.debut = byIndex ? rs.getDate(6) : Col.debut.get(rs, Date.class);
		if (rs.wasNull()) {
			this.debut = null;
		}
		this.fin = byIndex ? rs.getDate(7) : Col.fin.get(rs, Date.class);
		if (rs.wasNull()) {
			this.fin = null;
		}
		this.commentaire = byIndex ? rs.getString(8) : Col.commentaire.get(rs, String.class);
		if (rs.wasNull()) {
			this.commentaire = null;
		}
		this.id_devis = byIndex ? rs.getInt(9) : Col.id_devis.get(rs, Integer.class);
		if (rs.wasNull()) {
			this.id_devis = null;
		}
		this.id_facture = byIndex ? rs.getInt(10) : Col.id_facture.get(rs, Integer.class);
		if (rs.wasNull()) {
			this.id_facture = null;
		}
		// The positional path uses getTimestamp, so the time of day is kept, whereas debut and fin
		// go through getDate.
		this.ctime = byIndex ? rs.getTimestamp(11) : Col.ctime.get(rs, Date.class);
		if (rs.wasNull()) {
			this.ctime = null;
		}
	}

	/**
	 * Uses only its arguments and none of this instance's fields; the values are passed in
	 * userFields order, so id_achat and ctime are never supplied here.
	 */
	public void insertSmart(final QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_personne, Integer _id_produit, String _reductions, java.math.BigDecimal _montant, Date _debut, Date _fin, String _commentaire, Integer _id_devis, Integer _id_facture)  throws SQLException {
		getTable().insertSmart(qcOrNull, new Object[]{_id_personne, _id_produit, _reductions, _montant, _debut, _fin, _commentaire, _id_devis, _id_facture});
	}

	/**
	 * A Col that belongs to another table falls to default and returns null, which looks the same
	 * as a column holding SQL NULL.
	 */
	public Object get(Col c) {
		switch(c) {
			case id_achat:
				return this.id_achat;
			case id_personne:
				return this.id_personne;
			case id_produit:
				return this.id_produit;
			case reductions:
				return this.reductions;
			case montant:
				return this.montant;
			case debut:
				return this.debut;
			case fin:
				return this.fin;
			case commentaire:
				return this.commentaire;
			case id_devis:
				return this.id_devis;
			case id_facture:
				return this.id_facture;
			case ctime:
				return this.ctime;
			default:
				return null;
		}
	}
	/**
	 * Returns null both for columns that are not foreign keys and for related objects that were
	 * never loaded, for example on instances from the plain factory or the pool.
	 */
	public Object getForeign(Col c) {
		switch(c) {
			case id_personne:
				return this.personne;
			case id_produit:
				return this.produit;
			case id_devis:
				return this.devis;
			case id_facture:
				return this.facture;
			default:
				return null;
		}
	}
	public org.dorbeza.feelingbetter.io.db.TableView getTable() {
		return table;
	}
	public List<Column> getColumns() {
		return columns;
	}
	public List<Col> getPrimary() {
		return primaryFields;
	}
	public List<Col> getMandatory() {
		return mandatoryFields;
	}
	public List<Col> getUserInput() {
		return userFields;
	}

	/**
	 * Values are space-separated in column order, the two text columns are wrapped in single
	 * quotes, and null values print as null.
	 */
	public String toString() {
		return 
			""
			+ id_achat
			+ " " + id_personne
			+ " " + id_produit
			+ " " + "'"
			+ reductions + "'"
			+ " " + montant
			+ " " + debut
			+ " " + fin
			+ " " + "'"
			+ commentaire + "'"
			+ " " + id_devis
			+ " " + id_facture
			+ " " + ctime
			+ "";
	}
}
