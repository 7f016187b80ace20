/*
 * Maps rows of the discipline table, with an integer id and a name of up to 200 characters, to
 * Discipline objects and describes that table's columns, key, mandatory fields and user-entered
 * fields. Objects come from a ResultSet through fillFromDB, called by the row constructor, which
 * the three factories and the shared object pool reach. The AutoGenIF methods then expose the
 * field values and static metadata by Col, and insertSmart hands a new name to the table view.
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

public class Discipline implements AutoGenIF {
	public static final TableView table = TableView.discipline;
	public static final List<Column> columns = Arrays.asList(new Column[] {
		new Column(TableView.discipline,Col.id_discipline,DataTypes.INT,null,null,null,true,true,false,false),
		new Column(TableView.discipline,Col.nom_discipline,DataTypes.VARCHAR,200,null,null,false,false,true,true)});
	public static final List<Col> primaryFields = Arrays.asList(new Col[]{Col.id_discipline});
	public static final List<Col> mandatoryFields = Arrays.asList(new Col[]{Col.nom_discipline});
	public static final List<Col> userFields = Arrays.asList(new Col[]{Col.nom_discipline});

	public static ObjectPool.Factory<Discipline> factory = new ObjectPool.Factory<Discipline>() {
		@Override
		public Discipline create(ResultSet rs) throws SQLException {
			// A null ResultSet yields an empty Discipline with both fields null; otherwise the row
			// is read by column label.
			return (rs == null ? new Discipline() : new Discipline(rs,false));
		}
	};
	public static ObjectPool.Factory<Discipline> depthOneFactory = new ObjectPool.Factory<Discipline>() {
		@Override
		public Discipline create (ResultSet rs) throws SQLException {
			// Same result as factory, because getForeign returns null for every column and nothing
			// further is loaded here.
			Discipline res = factory.create(rs);
			return res;
		}
	};
	public static ObjectPool.Factory<Discipline> completeFactory = new ObjectPool.Factory<Discipline>() {
		@Override
		public Discipline create (ResultSet rs) throws SQLException {
			Discipline res = factory.create(rs);
			return res;
		}
	};
	public static ObjectPool<Discipline> objectPool = new ObjectPool<Discipline>(factory);
	/**
	 * Each call wraps a fresh empty Discipline, so forms never share state.
	 */
	public static TableForm<Discipline> getForm () {return new TableForm<>(new Discipline());};

	// constructeur par défaut
	public Discipline() {}

	// constructeur avec paramètres
	public Discipline(Integer id_discipline,String nom_discipline) {
		this.id_discipline = id_discipline;
		this.nom_discipline = nom_discipline;
	}

	// constructeur embarqué dans le resultset
	// byIndex = false : par les labels
	// byIndex = true : par l'index (début à 1)
	public Discipline(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}

	// implémentation du constructeur embarqué tuple JDBC
	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull restores null: a NULL id reads as 0, wasNull
		// is true, and the field ends null. Index mode assumes the id is column 1 and the name
		// column 2.
		id_discipline = byIndex ? rs.getInt(1) : Col.id_discipline.get(rs, Integer.class); if (rs.wasNull()) id_discipline = null;
		nom_discipline = byIndex ? rs.getString(2) : Col.nom_discipline.get(rs, String.class); if (rs.wasNull()) nom_discipline = null;
	}

	// attributs
	public Integer id_discipline;
	public String nom_discipline;
	public static final Discipline dummy = new Discipline();

	// Methodes ajoutées par l'utilisateur

	public void insertSmart (QueryConsumer.NonSelectConsumer qcOrNull,String _nom_discipline) throws SQLException{
		// Only the name is passed; the id is not supplied by this call.
		getTable().insertSmart(qcOrNull, _nom_discipline);
	}

	// implémentation de l'interface AutoGen
	@Override
	public Object get(Col c) {
		switch(c) {
			case id_discipline: return id_discipline;
			case nom_discipline: return nom_discipline;
			// Columns of other tables give null rather than an error.
			default: return null;
		}
	}
	@Override
	public Object getForeign(Col c) {
		switch (c) {
		    default: return null;
		}
	}
	@Override
	public TableView getTable() {return table;}
	@Override
	public List<Column> getColumns() {return columns;}
	@Override
	public List<Col> getPrimary(){return primaryFields;}
	@Override
	public List<Col> getMandatory(){return mandatoryFields;}
	@Override
	public List<Col> getUserInput(){return userFields;}
	@Override
	public String toString () {
		// For example, id 3 and name Yoga give 3 'Yoga'; a null name prints as 'null'.
		return id_discipline + " " + "'" + nom_discipline + "'";
	}
}
