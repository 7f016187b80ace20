/*
 * Maps one row of the presence table to a Java object, along with static metadata for its columns,
 * key, mandatory fields and user-editable fields. Rows are read by fillFromDB, either by position
 * or by column name. The factories build instances from a ResultSet for an ObjectPool, and two of
 * them also attach the linked Eleve, Cours and Achat objects. The get and getForeign switches look
 * values and linked objects up by Col, so generic table code can use any row without knowing this
 * class.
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

public class Presence implements AutoGenIF {

	
	public static TableForm<Presence> getForm() {
		return new TableForm<>(new Presence());
	}
	
	public static final TableView table = TableView.presence;
	/**
	 * Column order here matches the positions 1 to 6 that fillFromDB reads when byIndex is true,
	 * so the two must be reordered together.
	 */
	public static final List<Column> columns = Arrays.asList(
		new Column(TableView.presence,Col.id_presence,DataTypes.INT, null, null, null, true, true, false, false), 
			new Column(TableView.presence,Col.id_eleve,DataTypes.INT, null, null, "Eleve", false, false, true, true), 
			new Column(TableView.presence,Col.id_cours,DataTypes.INT, null, null, "Cours", false, false, true, true), 
			new Column(TableView.presence,Col.instance,DataTypes.DATE, null, null, null, false, false, true, true), 
			new Column(TableView.presence,Col.id_achat,DataTypes.INT, null, null, "Achat", false, false, false, true), 
			new Column(TableView.presence,Col.ctime,DataTypes.TIMESTAMP, null, null, null, false, false, true, false));
	
	public final static List<Col> primaryFields = Arrays.asList(Col.id_presence);
	/**
	 * id_achat is user input but not mandatory, while ctime is mandatory but not user input.
	 */
	public final static List<Col> mandatoryFields = Arrays.asList(Col.id_eleve,Col.id_cours,Col.instance,Col.ctime);
	public final static List<Col> userFields = Arrays.asList(Col.id_eleve,Col.id_cours,Col.instance,Col.id_achat);
	
	public static ObjectPool.Factory<Presence> factory = new ObjectPool.Factory<Presence>() {
		public Presence create(ResultSet rs) throws SQLException {
			// A null ResultSet gives an empty instance; otherwise fields are read by column name,
			// not by position.
			return rs == null ? new Presence() : new Presence(rs, false);
		}
	};
	
	public static ObjectPool.Factory<Presence> depthOneFactory = new ObjectPool.Factory<Presence>() {
		public Presence create(ResultSet rs) throws SQLException {
			// The same ResultSet is passed to each linked factory, so the main object and its
			// linked objects are all built from one row.
			Presence res = factory.create(rs);
			res.eleve = Eleve.factory.create(rs);
			res.cours = Cours.factory.create(rs);
			res.achat = Achat.factory.create(rs);
			return res;
		}
	};
	
	public static ObjectPool.Factory<Presence> completeFactory = new ObjectPool.Factory<Presence>() {
		public Presence create(ResultSet rs) throws SQLException {
			Presence res = factory.create(rs);
			// This differs from depthOneFactory only in using each linked class's completeFactory.
			res.eleve = Eleve.completeFactory.create(rs);
			res.cours = Cours.completeFactory.create(rs);
			res.achat = Achat.completeFactory.create(rs);
			return res;
		}
	};
	
	/**
	 * The pool uses the plain factory, so pooled objects have eleve, cours and achat left null.
	 */
	public static ObjectPool<Presence> objectPool = new ObjectPool<>(factory);

public Integer id_presence;
public Integer id_eleve;
public Eleve eleve; 
public Integer id_cours;
public Cours cours; 
public Date instance;
public Integer id_achat;
public Achat achat; 
public Date ctime;

@Override
public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
// getInt returns 0 for SQL NULL, so each read is followed at once by wasNull, which reports on the
// last column read, to turn that 0 back into null.
id_presence = byIndex ? rs.getInt(1) : Col.id_presence.get(rs, Integer.class);
if( rs.wasNull() ) id_presence = null;
id_eleve = byIndex ? rs.getInt(2) : Col.id_eleve.get(rs, Integer.class);
if( rs.wasNull() ) id_eleve = null;
id_cours = byIndex ? rs.getInt(3) : Col.id_cours.get(rs, Integer.class);
if( rs.wasNull() ) id_cours = null;
instance = byIndex ? rs.getDate(4) : Col.instance.get(rs, Date.class);
if( rs.wasNull() ) instance = null;
id_achat = byIndex ? rs.getInt(5) : Col.id_achat.get(rs, Integer.class);
if( rs.wasNull() ) id_achat = null;
// Read by index, ctime uses getTimestamp, which keeps the time of day, while instance uses
// getDate.
ctime = byIndex ? rs.getTimestamp(6) : Col.ctime.get(rs, Date.class);
if( rs.wasNull() ) ctime = null;
}

public Presence() {
}

public Presence(Integer id_presence, Integer id_eleve, Integer id_cours, Date instance, Integer id_achat, Date ctime) {
this.id_presence = id_presence;
this.id_eleve = id_eleve;
this.id_cours = id_cours;
this.instance = instance;
this.id_achat = id_achat;
this.ctime = ctime;
}

public Presence(ResultSet rs,boolean byIndex) throws SQLException {
fillFromDB(rs,byIndex);
}

public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull,Integer _id_eleve, Integer _id_cours, Date _instance, Integer _id_achat) throws SQLException {
// Only the four arguments are passed, in userFields order; this instance's own fields, id_presence
// and ctime are not used.
getTable().insertSmart(qcOrNull, new Object[] { _id_eleve, _id_cours, _instance, _id_achat });
}

@Override
public Object get(Col c) {
switch (c) {
case id_presence:return id_presence;
case id_eleve:return id_eleve;
case id_cours:return id_cours;
case instance:return instance;
case id_achat:return id_achat;
case ctime:return ctime;
}
// Any Col not in this table falls through to null.
return null;
}

@Override
public Object getForeign(Col c) {
switch (c) {
case id_eleve:return eleve;
case id_cours:return cours;
case id_achat:return achat;
}
// Returns null for columns without a linked object and when that object was not loaded by the
// factory.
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

public static final Presence dummy = new Presence();
@Override
public String toString() {
// Fields are joined by single spaces, and unset fields print as "null".
return id_presence + " " + id_eleve + " " + id_cours + " " + instance + " " + id_achat + " " + ctime ;
}

}
