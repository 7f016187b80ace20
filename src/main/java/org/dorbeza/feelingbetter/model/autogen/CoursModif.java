/*
 * Maps rows of the cours_modif table to objects with one public field per column, plus the linked
 * Cours and Professeur objects. Static column metadata, key lists and factories describe the
 * table, and the instance getters expose them through AutoGenIF. Factories give a blank object for
 * a null ResultSet and otherwise read the row by column name. The depth-one and complete factories
 * also build the linked objects from that same row. get and getForeign let generic code read
 * values by Col.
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

public class CoursModif implements AutoGenIF {

	public static final TableView table = TableView.cours_modif;

	/**
	 * The action column carries its two allowed enum values, and the two id columns name the Cours
	 * and Professeur types that getForeign returns for them.
	 */
	public static final List<Column> columns = Arrays.asList(new Column[] {
		new Column(TableView.cours_modif, Col.id_cours, DataTypes.INT, null, null, "Cours", true, false, true, true),
		new Column(TableView.cours_modif, Col.instance, DataTypes.DATE, null, null, null, true, false, true, true),
		new Column(TableView.cours_modif, Col.action, DataTypes.ENUM, null, Arrays.asList("SUPPRESSION","REMPLACEMENT"), null, false, false, false, true),
		new Column(TableView.cours_modif, Col.id_remplacant, DataTypes.INT, null, null, "Professeur", false, false, false, true),
		new Column(TableView.cours_modif, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false)});

	/**
	 * The key is a course plus an instance date. ctime is mandatory but is left out of userFields,
	 * so it is not entered by the user.
	 */
	public static final List<Col> primaryFields = Arrays.asList(new Col[] {Col.id_cours, Col.instance });
	public static final List<Col> mandatoryFields = Arrays.asList(new Col[] {Col.id_cours, Col.instance, Col.ctime });

	public static final List<Col> userFields = Arrays.asList(new Col[] {Col.id_cours, Col.instance, Col.action, Col.id_remplacant });

    public static ObjectPool.Factory<CoursModif> factory = new ObjectPool.Factory<CoursModif>() {
		// Reading by name (byIndex false) lets this factory work on joined rows that also hold
		// other tables' columns.
		@Override public CoursModif create(ResultSet rs) throws SQLException { return rs == null ? new CoursModif() : new CoursModif(rs, false); }
    };

    public static ObjectPool.Factory<CoursModif> depthOneFactory = new ObjectPool.Factory<CoursModif>() {
		@Override public CoursModif create(ResultSet rs) throws SQLException {
			CoursModif res = CoursModif.factory.create(rs);
			// The same row is read again by the Cours and Professeur factories, so the query must
			// join those tables with column names these factories can find.
			res.cours = Cours.factory.create(rs);
			res.remplacant = Professeur.factory.create(rs);
			return res; }
    };

    public static ObjectPool.Factory<CoursModif> completeFactory = new ObjectPool.Factory<CoursModif>() {
		@Override public CoursModif create(ResultSet rs) throws SQLException {
			CoursModif res = CoursModif.factory.create(rs);
			// Uses the linked types' complete factories, so their own links are filled as well.
			res.cours = Cours.completeFactory.create(rs);
			res.remplacant = Professeur.completeFactory.create(rs);
			return res; }
    };

    /**
     * Built on the basic factory, so pooled objects do not have cours or remplacant set.
     */
    public static ObjectPool<CoursModif> objectPool = new ObjectPool<CoursModif>(factory);

	public static TableForm<CoursModif> getForm() {
		return new TableForm<CoursModif>(new CoursModif()); }

	public Integer id_cours;
	public Cours cours;
	public Date instance;
	public String action;
	public Integer id_remplacant;
	public Professeur remplacant;
	public Date ctime;

	public CoursModif() { }
	public CoursModif(Integer _id_cours, Date _instance, String _action, Integer _id_remplacant, Date _ctime) {
		id_cours = _id_cours; instance = _instance; action = _action; id_remplacant = _id_remplacant; ctime = _ctime; }
	public CoursModif(ResultSet rs, boolean byIndex) throws SQLException { fillFromDB(rs, byIndex); }
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull must be checked right after each getter to
		// keep null. By index, the columns must come in the order 1 to 5 of the columns list.
		id_cours = byIndex ? rs.getInt(1) : Col.id_cours.get(rs, Integer.class); if (rs.wasNull()) id_cours = null;
		instance = byIndex ? rs.getDate(2) : Col.instance.get(rs, Date.class); if (rs.wasNull()) instance = null;
		action = byIndex ? rs.getString(3) : Col.action.get(rs, String.class); if (rs.wasNull()) action = null;
		id_remplacant = byIndex ? rs.getInt(4) : Col.id_remplacant.get(rs, Integer.class); if (rs.wasNull()) id_remplacant = null;
		ctime = byIndex ? rs.getTimestamp(5) : Col.ctime.get(rs, Date.class); if (rs.wasNull()) ctime = null; }

	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Integer _id_cours, Date _instance, String _action, Integer _id_remplacant) throws SQLException {
		// Passes the four user-input values in userFields order, without ctime. This object's own
		// fields are not used.
		getTable().insertSmart(qcOrNull, new Object[]{ _id_cours, _instance, _action, _id_remplacant }); }

	public Object get(Col c) {
		switch (c) {
			case id_cours: return id_cours;
			case instance: return instance;
			case action: return action;
			case id_remplacant: return id_remplacant;
			case ctime: return ctime; }
		// Any Col that is not in this table gives null.
		return null; }
	public Object getForeign(Col c) {
		switch (c) {
			case id_cours: return cours;
			case id_remplacant: return remplacant; }
		// Returns null for other columns, and also when a factory without links built the object.
		return null; }
	public TableView getTable() { return table; }
	public List<Column> getColumns() { return columns; }
	public List<Col> getPrimary() { return primaryFields; }
	public List<Col> getMandatory() { return mandatoryFields; }
	public List<Col> getUserInput() { return userFields; }

	public static final CoursModif dummy = new CoursModif();
	/**
	 * For example, id_cours 3, action SUPPRESSION and all other fields null print as: 3 null
	 * 'SUPPRESSION' null null.
	 */
	@Override public String toString() { return "" + id_cours + " " + instance + " " + "'" + action + "'" + " " + id_remplacant + " " + ctime; }
}
