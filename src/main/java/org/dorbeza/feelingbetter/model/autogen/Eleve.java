/*
 * Maps one row of the eleve table to a Java object and describes that table's columns for generic
 * database and form code. The static metadata lists are handed out through the AutoGenIF getters,
 * so shared code can handle this table like any other. fillFromDB reads a row either by position
 * or by column name, and the factories build instances from a ResultSet, optionally also attaching
 * linked Personne and Eleve objects read from the same row. get and getForeign expose field values
 * and linked objects keyed by Col.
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

public class Eleve implements AutoGenIF {
	public static final TableView table = TableView.eleve;
	/**
	 * Column order here matches the positions 1 to 10 used by fillFromDB when reading by index.
	 * The three columns naming a type (id_personne, id_parrain, id_conjoint) are exactly the ones
	 * getForeign maps to linked objects. mtime is the only entry whose last flag is false.
	 */
	public static final List<Column> columns = Arrays.asList(new Column[] {
		new Column(TableView.eleve, Col.id_personne, DataTypes.INT, null, null, "Personne", true, false, true, true),
		new Column(TableView.eleve, Col.etudiant, DataTypes.DATE, null, null, null, false, false, false, true),
		new Column(TableView.eleve, Col.competiteur, DataTypes.BOOL, null, null, null, false, false, false, true),
		new Column(TableView.eleve, Col.en_formation, DataTypes.BOOL, null, null, null, false, false, false, true),
		new Column(TableView.eleve, Col.certif_medic, DataTypes.BOOL, null, null, null, false, false, false, true),
		new Column(TableView.eleve, Col.id_parrain, DataTypes.INT, null, null, "Personne", false, false, false, true),
		new Column(TableView.eleve, Col.id_conjoint, DataTypes.INT, null, null, "Eleve", false, false, false, true),
		new Column(TableView.eleve, Col.id_parent, DataTypes.INT, null, null, null, false, false, false, true),
		new Column(TableView.eleve, Col.info_feeling, DataTypes.ENUM, null,Arrays.asList(new String[] { "Autre","Ami","Internet","Flyer","Pub" }), null, false, false, false, true),
		new Column(TableView.eleve, Col.mtime, DataTypes.TIMESTAMP, null, null, null, false, false, false, false),
	});
	public static final List<Col> primaryFields = Arrays.asList(new Col[] { Col.id_personne });
	public static final List<Col> mandatoryFields = Arrays.asList(new Col[] { Col.id_personne });
	/**
	 * Every column except mtime, in the same order insertSmart packs its values.
	 */
	public static final List<Col> userFields = Arrays.asList(new Col[] { Col.id_personne,Col.etudiant,Col.competiteur,Col.en_formation,Col.certif_medic,Col.id_parrain,Col.id_conjoint,Col.id_parent,Col.info_feeling });
	
	public static TableForm<Eleve> getForm() {
		return new TableForm<>(new Eleve());
	}
	
	public static ObjectPool.Factory<Eleve> factory = new ObjectPool.Factory<Eleve>() {
		@Override
		public Eleve create(ResultSet rs) throws SQLException {
			// A null ResultSet yields an empty instance; otherwise columns are read by name, not
			// position.
			if (rs == null)
				return new Eleve();
			else
				return new Eleve(rs,false);
		}
	};
	public static ObjectPool.Factory<Eleve> depthOneFactory = new ObjectPool.Factory<Eleve>() {
		@Override
		public Eleve create(ResultSet rs) throws SQLException {
			// Each linked object is built from the same current row as the Eleve itself, not from
			// a separate query, so that row must carry every column the linked factories read.
			Eleve res = Eleve.factory.create(rs);
			res.personne = Personne.factory.create(rs);
			res.parrain = Personne.factory.create(rs);
			res.conjoint = Eleve.factory.create(rs);
			return res;
		}
	};
	public static ObjectPool.Factory<Eleve> completeFactory = new ObjectPool.Factory<Eleve>() {
		@Override
		public Eleve create(ResultSet rs) throws SQLException {
			// Differs from depthOneFactory only in using Personne.completeFactory for personne and
			// parrain; conjoint still comes from the plain Eleve.factory, so it gets no linked
			// objects of its own.
			Eleve res = Eleve.factory.create(rs);
			res.personne = Personne.completeFactory.create(rs);
			res.parrain = Personne.completeFactory.create(rs);
			res.conjoint = Eleve.factory.create(rs);
			return res;
		}
	};
	/**
	 * The pool uses the plain factory, so pooled instances start with personne, parrain and
	 * conjoint unset.
	 */
	public static ObjectPool<Eleve> objectPool = new ObjectPool<Eleve>(factory);
	
	public Integer id_personne;
	public Personne personne;
	public Date etudiant;
	public Boolean competiteur;
	public Boolean en_formation;
	public Boolean certif_medic;
	public Integer id_parrain;
	public Personne parrain;
	public Integer id_conjoint;
	public Eleve conjoint;
	public Integer id_parent;
	public String info_feeling;
	public Date mtime;

	public static final Eleve dummy = new Eleve();

	public Eleve() {
	}
	
	public Eleve(Integer id_personne,Date etudiant,Boolean competiteur,Boolean en_formation,Boolean certif_medic,Integer id_parrain,Integer id_conjoint,Integer id_parent,String info_feeling, Date mtime) {
		this.id_personne = id_personne;
		this.etudiant = etudiant;
		this.competiteur = competiteur;
		this.en_formation = en_formation;
		this.certif_medic = certif_medic;
		this.id_parrain = id_parrain;
		this.id_conjoint = id_conjoint;
		this.id_parent = id_parent;
		this.info_feeling = info_feeling;
		this.mtime = mtime;
	} 

	/**
	 * The ResultSet must already be positioned on a row.
	 */
	public Eleve(final ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}

	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// getInt returns 0 and getBoolean false for SQL NULL, so the wasNull check after each read
		// restores null. For example, a NULL id_parrain gives 0 from getInt(6), then wasNull is
		// true and the field becomes null. Each check must follow its own read, since wasNull
		// reports only the last column read.
		id_personne = byIndex ? rs.getInt(1) : Col.id_personne.get(rs, Integer.class);
		if (rs.wasNull()) id_personne = null;

		etudiant = byIndex ? rs.getDate(2) : Col.etudiant.get(rs, Date.class);
		if (rs.wasNull()) etudiant = null;

		competiteur = byIndex ? rs.getBoolean(3) : Col.competiteur.get(rs, Boolean.class);
		if (rs.wasNull()) competiteur = null;

		en_formation = byIndex ? rs.getBoolean(4) : Col.en_formation.get(rs, Boolean.class);
		if (rs.wasNull()) en_formation = null;

		certif_medic = byIndex ? rs.getBoolean(5) : Col.certif_medic.get(rs, Boolean.class);
		if (rs.wasNull()) certif_medic = null;

		id_parrain = byIndex ? rs.getInt(6) : Col.id_parrain.get(rs, Integer.class);
		if (rs.wasNull()) id_parrain = null;

		id_conjoint = byIndex ? rs.getInt(7) : Col.id_conjoint.get(rs, Integer.class);
		if (rs.wasNull()) id_conjoint = null;

		id_parent = byIndex ? rs.getInt(8) : Col.id_parent.get(rs, Integer.class);
		if (rs.wasNull()) id_parent = null;

		info_feeling = byIndex ? rs.getString(9) : Col.info_feeling.get(rs, String.class);
		if (rs.wasNull()) info_feeling = null;

		// By index the value comes from getTimestamp, which keeps the time of day that getDate
		// would drop.
		mtime = byIndex ? rs.getTimestamp(10) : Col.mtime.get(rs, Date.class);
		if (rs.wasNull()) mtime = null;
	}


	/**
	 * Uses only the arguments, not this instance's fields. Values are passed in userFields order
	 * with mtime left out, and qcOrNull is handed on unchanged.
	 */
	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull,Integer _id_personne,Date _etudiant,Boolean _competiteur,Boolean _en_formation,Boolean _certif_medic,Integer _id_parrain,Integer _id_conjoint,Integer _id_parent,String _info_feeling) throws SQLException {
		getTable().insertSmart(qcOrNull, new Object[] { _id_personne,_etudiant,_competiteur,_en_formation,_certif_medic,_id_parrain,_id_conjoint,_id_parent,_info_feeling });
	}

	@Override
	public Object get(Col c) {
		// Any Col not listed below falls through to return null.
		switch(c) {
		case id_personne:
			return id_personne;
		case etudiant:
			return etudiant;
		case competiteur:
			return competiteur;
		case en_formation:
			return en_formation;
		case certif_medic:
			return certif_medic;
		case id_parrain:
			return id_parrain;
		case id_conjoint:
			return id_conjoint;
		case id_parent:
			return id_parent;
		case info_feeling:
			return info_feeling;
		case mtime:
			return mtime;
		}
		return null;
	}
	@Override
	public Object getForeign(Col c) {
		// Only the three columns with a linked type have objects here; id_parent and all other
		// columns give null. The objects are also null unless a depth-one or complete factory
		// filled them.
		switch(c) {
		case id_personne:
			return personne;
		case id_parrain:
			return parrain;
		case id_conjoint:
			return conjoint;
		}
		return null;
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
		// info_feeling is wrapped in single quotes; a null field prints as the word null.
		return 
(id_personne + " " + etudiant+ " " + competiteur+ " " + en_formation+ " " + certif_medic+ " " + id_parrain+ " " + id_conjoint+ " " + id_parent+ " " + "'"+info_feeling+"'"+ " " + mtime);	}
}
