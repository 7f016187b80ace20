/*
 * Maps one row of the devis table to a Java object and describes that table's columns to the
 * generic database layer. The static lists and the get and getForeign switches let shared code
 * read fields by Col without knowing this class. fillFromDB copies a result set row into the
 * fields, either by 1-based position or by column name. The factories build instances from a
 * result set for the shared objectPool and for callers that also want the linked Personne.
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

// Table: devis

public class Devis implements AutoGenIF {

	public static final TableView table = TableView.devis;

	/**
	 * Entries follow the same order as the positions read in fillFromDB when byIndex is true, from
	 * id_devis at 1 to ctime at 9, so moving one means moving the other.
	 */
	public static final List<Column> columns = Arrays.asList(
		new Column(TableView.devis, Col.id_devis, DataTypes.INT, null, null, null, true, true, false, false),
		new Column(TableView.devis, Col.id_personne, DataTypes.INT, null, null, "Personne", false, false, true, true),
		new Column(TableView.devis, Col.num_devis, DataTypes.INT, null, null, null, false, false, true, true),
		new Column(TableView.devis, Col.nom_devis, DataTypes.VARCHAR, 20, null, null, false, false, true, true),
		new Column(TableView.devis, Col.fichier, DataTypes.VARCHAR, 50, null, null, false, false, false, true),
		new Column(TableView.devis, Col.edite, DataTypes.DATE, null, null, null, false, false, false, true),
		new Column(TableView.devis, Col.montant, DataTypes.INT, null, null, null, false, false, false, true),
		new Column(TableView.devis, Col.commentaire, DataTypes.TINYTEXT, null, null, null, false, false, false, true),
		new Column(TableView.devis, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false)
	);

	public static final List<Col> primaryFields = Arrays.asList(
		Col.id_devis
	);

	/**
	 * ctime is mandatory yet absent from userFields, so it is required on the row but never
	 * entered by the user.
	 */
	public static final List<Col> mandatoryFields = Arrays.asList(
		Col.id_personne,
		Col.num_devis,
		Col.nom_devis,
		Col.ctime
	);

	public static final List<Col> userFields = Arrays.asList(
		Col.id_personne,
		Col.num_devis,
		Col.nom_devis,
		Col.fichier,
		Col.edite,
		Col.montant,
		Col.commentaire
	);

	public static ObjectPool.Factory<Devis> factory = new ObjectPool.Factory<Devis>() {
		@Override
		public Devis create(ResultSet rs) throws SQLException {
			// A null result set yields an empty instance with every field null; otherwise fields
			// are read by column name, not position.
			return rs==null ? new Devis() : new Devis(rs, false);
		}
	};

	public static ObjectPool.Factory<Devis> depthOneFactory = new ObjectPool.Factory<Devis>() {
		@Override
		public Devis create(ResultSet rs) throws SQLException {
			Devis res = factory.create(rs);
			// The same result set is handed to Personne.factory, so one joined row yields both the
			// Devis and its Personne.
			res.personne = Personne.factory.create(rs);
			return res;
		}
	};

	public static ObjectPool.Factory<Devis> completeFactory = new ObjectPool.Factory<Devis>() {
		@Override
		public Devis create(ResultSet rs) throws SQLException {
			Devis res = factory.create(rs);
			// Differs from depthOneFactory only in building the Personne through
			// Personne.completeFactory.
			res.personne = Personne.completeFactory.create(rs);
			return res;
		}
	};

	public static ObjectPool<Devis> objectPool = new ObjectPool<Devis>(factory);

	public Integer id_devis;
	public Integer id_personne;
	/**
	 * Set only by depthOneFactory and completeFactory; id_personne is filled separately and
	 * nothing here keeps the two in step.
	 */
	public Personne personne;
	public Integer num_devis;
	public String nom_devis;
	public String fichier;
	public Date edite;
	public Integer montant;
	public String commentaire;
	public Date ctime;

	/**
	 * One shared instance whose fields are all null.
	 */
	public static final Devis dummy = new Devis();

	/**
	 * Each call wraps a fresh empty Devis, so forms never share an instance.
	 */
	public static TableForm<Devis> getForm() { return new TableForm<Devis>(new Devis()); }

	public Devis() {}

	public Devis(Integer id_devis, Integer id_personne, Integer num_devis, String nom_devis, String fichier, Date edite, Integer montant, String commentaire, Date ctime) {
		this.id_devis = id_devis;
		this.id_personne = id_personne;
		this.num_devis = num_devis;
		this.nom_devis = nom_devis;
		this.fichier = fichier;
		this.edite = edite;
		this.montant = montant;
		this.commentaire = commentaire;
		this.ctime = ctime;
	}

	public Devis(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}

	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull must be checked right after each read, before
		// the next column is touched; a NULL id_devis reads as 0, wasNull is true, and the field
		// becomes null.
		id_devis = (byIndex ? rs.getInt(1) : Col.id_devis.get(rs, Integer.class));
		if (rs.wasNull()) id_devis = null;
		id_personne = (byIndex ? rs.getInt(2) : Col.id_personne.get(rs, Integer.class));
		if (rs.wasNull()) id_personne = null;
		num_devis = (byIndex ? rs.getInt(3) : Col.num_devis.get(rs, Integer.class));
		if (rs.wasNull()) num_devis = null;
		nom_devis = (byIndex ? rs.getString(4) : Col.nom_devis.get(rs, String.class));
		if (rs.wasNull()) nom_devis = null;
		fichier = (byIndex ? rs.getString(5) : Col.fichier.get(rs, String.class));
		if (rs.wasNull()) fichier = null;
		edite = (byIndex ? rs.getDate(6) : Col.edite.get(rs, Date.class));
		if (rs.wasNull()) edite = null;
		montant = (byIndex ? rs.getInt(7) : Col.montant.get(rs, Integer.class));
		if (rs.wasNull()) montant = null;
		commentaire = (byIndex ? rs.getString(8) : Col.commentaire.get(rs, String.class));
		if (rs.wasNull()) commentaire = null;
		// In index mode ctime comes through getTimestamp, keeping the time of day that getDate
		// would drop.
		ctime = (byIndex ? rs.getTimestamp(9) : Col.ctime.get(rs, Date.class));
		if (rs.wasNull()) ctime = null;
	}

	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_personne, Integer _num_devis, String _nom_devis, String _fichier, Date _edite, Integer _montant, String _commentaire) throws SQLException {
		// Arguments follow userFields order; id_devis and ctime are not passed.
		getTable().insertSmart(qcOrNull, _id_personne, _num_devis, _nom_devis, _fichier, _edite, _montant, _commentaire);
	}

	@Override
	public Object get(Col c) {
		switch (c) {
			case id_personne: return id_personne;
			case ctime: return ctime;
			case montant: return montant;
			case commentaire: return commentaire;
			case id_devis: return id_devis;
			case num_devis: return num_devis;
			case nom_devis: return nom_devis;
			case fichier: return fichier;
			case edite: return edite;
		}
		// Any Col outside this table's columns falls through to null.
		return null;
	}

	@Override
	public Object getForeign(Col c) {
		switch (c) {
			// id_personne is the only column with a linked object; every other Col returns null.
			case id_personne: return personne;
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
	public String toString() {
		// Text fields are wrapped in single quotes, so a null one prints as 'null'.
		return id_devis+" "+id_personne+" "+num_devis+" "+"'"+nom_devis+"'"+" "+"'"+fichier+"'"+" "+edite+" "+montant+" "+"'"+commentaire+"'"+" "+ctime;
	}
}
