/*
 * Represents one row of the paiement table as a Java object. Static lists describe the table's
 * columns, its key, its required fields and the fields a user enters. Factories build instances
 * from a JDBC ResultSet, and two of them also fill the linked Personne, Devis and Facture objects
 * from the same row. fillFromDB reads the columns either by position or by name and turns SQL NULL
 * into Java null. get and getForeign return values keyed by Col, and insertSmart hands new values
 * to the table's own insert.
 */
package org.dorbeza.feelingbetter.model.autogen;

import static org.dorbeza.feelingbetter.model.DataTypes.*;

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
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.components.TableForm;

public class Paiement implements AutoGenIF
{
	public static final TableView table = TableView.paiement;

	/**
	 * The entries are in the same order as the positions fillFromDB reads by index, from
	 * id_paiement at 1 to ctime at 13. The two ENUM columns, type and quoi, carry their allowed
	 * values.
	 */
	public static final List<Column> columns = Arrays.asList(
		new Column(TableView.paiement, Col.id_paiement, INT, null, null, null, true, true, false, false),
		new Column(TableView.paiement, Col.id_personne, INT, null, null, "Personne", false, false, true, true),
		new Column(TableView.paiement, Col.montant, NUMERIC, null, null, null, false, false, true, true),
		new Column(TableView.paiement, Col.type, ENUM, null, Arrays.asList("CASH","CB","CHEQUE","AVOIR","CHEQUE VACANCES","DECOMPTE","CREDIT PARRAINAGE"), null, false, false, false, true),
		new Column(TableView.paiement, Col.acheteur, VARCHAR, 50, null, null, false, false, false, true),
		new Column(TableView.paiement, Col.numero, VARCHAR, 50, null, null, false, false, false, true),
		new Column(TableView.paiement, Col.banque, VARCHAR, 50, null, null, false, false, false, true),
		new Column(TableView.paiement, Col.encaissement, DATE, null, null, null, false, false, false, true),
		new Column(TableView.paiement, Col.quoi, ENUM, null, Arrays.asList("COURS","STAGE","FORMATION","LOCATION","IMPORT"), null, false, false, false, true),
		new Column(TableView.paiement, Col.commentaire, TINYTEXT, null, null, null, false, false, false, true),
		new Column(TableView.paiement, Col.id_devis, INT, null, null, "Devis", false, false, false, true),
		new Column(TableView.paiement, Col.id_facture, INT, null, null, "Facture", false, false, false, true),
		new Column(TableView.paiement, Col.ctime, TIMESTAMP, null, null, null, false, false, true, false)
	);

	public static final List<Col> primaryFields = Arrays.asList(
		Col.id_paiement
	);

	/**
	 * ctime is required but is not among the user fields, and the key id_paiement is not required.
	 */
	public static final List<Col> mandatoryFields = Arrays.asList(
		Col.id_personne,
		Col.montant,
		Col.ctime
	);

	/**
	 * Has the same order as the parameters of insertSmart, without the key and without ctime.
	 */
	public static final List<Col> userFields = Arrays.asList(
		Col.id_personne,
		Col.montant,
		Col.type,
		Col.acheteur,
		Col.numero,
		Col.banque,
		Col.encaissement,
		Col.quoi,
		Col.commentaire,
		Col.id_devis,
		Col.id_facture
	);

	public static ObjectPool.Factory<Paiement> factory = new ObjectPool.Factory<Paiement>()
	{
		@Override public Paiement create(ResultSet rs) throws SQLException
		{
			// A null ResultSet gives an empty Paiement. Otherwise the columns are read by name
			// (byIndex false), so the row's column order does not matter.
			return rs == null ? new Paiement() : new Paiement(rs, false);
		}
	};

	public static ObjectPool.Factory<Paiement> depthOneFactory = new ObjectPool.Factory<Paiement>()
	{
		@Override public Paiement create(ResultSet rs) throws SQLException
		{
			// Each factory is given the same ResultSet row, so the linked objects are filled from
			// that row's columns.
			Paiement res = factory.create(rs);
			res.personne = Personne.factory.create(rs);
			res.devis = Devis.factory.create(rs);
			res.facture = Facture.factory.create(rs);
			return res;
		}
	};

	public static ObjectPool.Factory<Paiement> completeFactory = new ObjectPool.Factory<Paiement>()
	{
		@Override public Paiement create(ResultSet rs) throws SQLException
		{
			// Differs from depthOneFactory only in using each linked type's completeFactory
			// instead of its plain factory.
			Paiement res = factory.create(rs);
			res.personne = Personne.completeFactory.create(rs);
			res.devis = Devis.completeFactory.create(rs);
			res.facture = Facture.completeFactory.create(rs);
			return res;
		}
	};

	/**
	 * Is built on the plain factory, not on either linked one.
	 */
	public static ObjectPool<Paiement> objectPool = new ObjectPool<Paiement>(factory);

	// foreigns
	public Personne personne;
	/**
	 * The linked objects stay null unless depthOneFactory or completeFactory sets them. getForeign
	 * returns them by their id column.
	 */
	public Devis devis;
	public Facture facture;

	public Integer id_paiement;
	public Integer id_personne;
	public BigDecimal montant;
	public String type;
	public String acheteur;
	public String numero;
	public String banque;
	public Date encaissement;
	public String quoi;
	public String commentaire;
	public Integer id_devis;
	public Integer id_facture;
	public Date ctime;

	/**
	 * A shared instance whose fields are all null.
	 */
	public static final Paiement dummy = new Paiement();

	public static TableForm<Paiement> getForm()
	{
		// The form starts from a fresh, empty Paiement.
		return new TableForm<Paiement>(new Paiement());
	}

	public Paiement() { }

	public Paiement(
		Integer id_paiement,
		Integer id_personne,
		BigDecimal montant,
		String type,
		String acheteur,
		String numero,
		String banque,
		Date encaissement,
		String quoi,
		String commentaire,
		Integer id_devis,
		Integer id_facture,
		Date ctime
	) {
		this.id_paiement = id_paiement;
		this.id_personne = id_personne;
		this.montant = montant;
		this.type = type;
		this.acheteur = acheteur;
		this.numero = numero;
		this.banque = banque;
		this.encaissement = encaissement;
		this.quoi = quoi;
		this.commentaire = commentaire;
		this.id_devis = id_devis;
		this.id_facture = id_facture;
		this.ctime = ctime;
	}

	public Paiement(ResultSet rs, boolean byIndex) throws SQLException
	{
		fillFromDB(rs, byIndex);
	}

	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException
	{
		// getInt returns 0 for SQL NULL, so the wasNull check on the next line turns that 0 back
		// into null. wasNull only reports on the column read last, so each check must come
		// straight after its read.
		id_paiement = ((byIndex) ? rs.getInt(1) : Col.id_paiement.get(rs, Integer.class));
		if (rs.wasNull()) { id_paiement = null; }
		id_personne = ((byIndex) ? rs.getInt(2) : Col.id_personne.get(rs, Integer.class));
		if (rs.wasNull()) { id_personne = null; }
		montant = ((byIndex) ? rs.getBigDecimal(3) : Col.montant.get(rs, BigDecimal.class));
		if (rs.wasNull()) { montant = null; }
		type = ((byIndex) ? rs.getString(4) : Col.type.get(rs, String.class));
		if (rs.wasNull()) { type = null; }
		acheteur = ((byIndex) ? rs.getString(5) : Col.acheteur.get(rs, String.class));
		if (rs.wasNull()) { acheteur = null; }
		numero = ((byIndex) ? rs.getString(6) : Col.numero.get(rs, String.class));
		if (rs.wasNull()) { numero = null; }
		banque = ((byIndex) ? rs.getString(7) : Col.banque.get(rs, String.class));
		if (rs.wasNull()) { banque = null; }
		encaissement = ((byIndex) ? rs.getDate(8) : Col.encaissement.get(rs, Date.class));
		if (rs.wasNull()) { encaissement = null; }
		quoi = ((byIndex) ? rs.getString(9) : Col.quoi.get(rs, String.class));
		if (rs.wasNull()) { quoi = null; }
		commentaire = ((byIndex) ? rs.getString(10) : Col.commentaire.get(rs, String.class));
		if (rs.wasNull()) { commentaire = null; }
		id_devis = ((byIndex) ? rs.getInt(11) : Col.id_devis.get(rs, Integer.class));
		if (rs.wasNull()) { id_devis = null; }
		id_facture = ((byIndex) ? rs.getInt(12) : Col.id_facture.get(rs, Integer.class));
		if (rs.wasNull()) { id_facture = null; }
		// When reading by index, a Timestamp is read and stored in the Date field, which it
		// extends.
		ctime = ((byIndex) ? rs.getTimestamp(13) : Col.ctime.get(rs, Date.class));
		if (rs.wasNull()) { ctime = null; }
	}

	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull,
		Integer _id_personne,
		BigDecimal _montant,
		String _type,
		String _acheteur,
		String _numero,
		String _banque,
		Date _encaissement,
		String _quoi,
		String _commentaire,
		Integer _id_devis,
		Integer _id_facture
	) throws SQLException
	{
		// Uses only the parameters, not this instance's fields. It passes the eleven user fields
		// in userFields order, with no id_paiement or ctime.
		getTable().insertSmart(qcOrNull,
			_id_personne,
			_montant,
			_type,
			_acheteur,
			_numero,
			_banque,
			_encaissement,
			_quoi,
			_commentaire,
			_id_devis,
			_id_facture
		);
	}

	@Override
	public Object get(Col c)
	{
		switch(c)
		{
			case id_paiement: return id_paiement;
			case id_personne: return id_personne;
			case montant: return montant;
			case type: return type;
			case acheteur: return acheteur;
			case numero: return numero;
			case banque: return banque;
			case encaissement: return encaissement;
			case quoi: return quoi;
			case commentaire: return commentaire;
			case id_devis: return id_devis;
			case id_facture: return id_facture;
			case ctime: return ctime;
			// Also returns null for any Col not in this table, so a null result does not tell an
			// unset field from a foreign column.
			default: return null;
		}
	}

	@Override
	public Object getForeign(Col c)
	{
		switch(c)
		{
			// Returns the linked object for its id column, or null when no linked factory filled
			// it.
			case id_personne: return personne;
			case id_devis: return devis;
			case id_facture: return facture;
			default: return null;
		}
	}

	@Override public TableView getTable() { return table; }
	@Override public List<Column> getColumns() { return columns; }
	@Override public List<Col> getPrimary() { return primaryFields; }
	@Override public List<Col> getMandatory() { return mandatoryFields; }
	@Override public List<Col> getUserInput() { return userFields; }

	@Override
	public String toString()
	{
		// Text fields are quoted and other fields are not. So a null banque prints as 'null',
		// while a null id_devis prints as null.
		return
			id_paiement + " " +
			id_personne + " " +
			montant + " " +
			"'" + type + "'" + " " +
			"'" + acheteur + "'" + " " +
			"'" + numero + "'" + " " +
			"'" + banque + "'" + " " +
			encaissement + " " +
			"'" + quoi + "'" + " " +
			"'" + commentaire + "'" + " " +
			id_devis + " " +
			id_facture + " " +
			ctime;
	}
}
