/*
 * Maps one row of the cours table to a Java object: the static column, primary-key, mandatory and
 * user-input lists describe the table, and the factories build instances from a JDBC ResultSet.
 * The plain factory reads only this table's columns, while depthOneFactory and completeFactory
 * read the same row again into the referenced Stage, Categorie, Discipline and Professeur objects.
 * After loading, get and getForeign read values back by Col. insertSmart forwards user-entered
 * values to the table's own insert.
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

public class Cours implements AutoGenIF {
	public static final TableView table = TableView.cours ;
	/**
	 * The fourteen entries follow table order, which is the order that the positional reads in
	 * fillFromDB (indices 1 to 14) and the full constructor rely on. The last two flags line up
	 * with mandatoryFields and userFields below: the seven mandatory columns carry true in the
	 * ninth argument, and every column except id_cours and ctime carries true in the tenth.
	 */
	public static final List<Column> columns = Arrays.asList(
	new Column(TableView.cours,	Col.id_cours 		,DataTypes.INT 		,null 			,null 															,null 			,true 	,true 	,false 		,false) ,
	new Column(TableView.cours,	Col.id_stage 		,DataTypes.INT 		,null 			,null 															,"Stage"		,false 	,false 	,false 		,true) ,
	new Column(TableView.cours,	Col.id_categorie 	,DataTypes.INT 		,null 			,null 															,"Categorie"	,false 	,false 	,false 		,true) ,
	new Column(TableView.cours,	Col.id_discipline 	,DataTypes.INT 		,null 			,null 															,"Discipline"	,false 	,false 	,false 		,true) ,
	new Column(TableView.cours,	Col.id_professeur 	,DataTypes.INT 		,null 			,null 															,"Professeur"	,false 	,false 	,false 		,true) ,
	new Column(TableView.cours,	Col.nom_cours 		,DataTypes.VARCHAR	,200			,null 															,null 			,false 	,false 	,true 		,true) ,
	new Column(TableView.cours,	Col.debut 			,DataTypes.DATE 	,null 			,null 															,null 			,false 	,false 	,true 		,true) ,
	new Column(TableView.cours,	Col.fin 			,DataTypes.DATE 	,null 			,null 															,null 			,false 	,false 	,true 		,true) ,
	new Column(TableView.cours,	Col.debut_heure 	,DataTypes.TIME 	,null 			,null 															,null 			,false 	,false 	,true 		,true) ,
	new Column(TableView.cours,	Col.fin_heure 		,DataTypes.TIME 	,null 			,null 															,null 			,false 	,false 	,true 		,true) ,
	new Column(TableView.cours,	Col.jours 			,DataTypes.ENUM 	,null  			,Arrays.asList("lundi","mardi","mercredi","jeudi","vendredi"	,"samedi","dimanche") 			,null 			,false 	,false 	,false 		,true) ,
	new Column(TableView.cours,	Col.montant_paye 	,DataTypes.NUMERIC 	,null 			,null 															,null 			,false 	,false 	,true 		,true) ,
	new Column(TableView.cours,	Col.commentaire 	,DataTypes.TINYTEXT ,null 			,null 															,null 			,false 	,false 	,false 		,true) ,
	new Column(TableView.cours,	Col.ctime 			,DataTypes.TIMESTAMP,null 			,null 															,null 			,false 	,false 	,true 		,false ));

	public static final List<Col> primaryFields = Arrays.asList(Col.id_cours ) ;
	public static final List<Col> mandatoryFields = Arrays.asList(Col.nom_cours ,Col.debut ,Col.fin ,Col.debut_heure ,Col.fin_heure ,Col.montant_paye ,Col.ctime ) ;
	public static final List<Col> userFields = Arrays.asList(Col.id_stage ,Col.id_categorie ,Col.id_discipline ,Col.id_professeur ,Col.nom_cours ,Col.debut ,Col.fin ,Col.debut_heure ,Col.fin_heure ,Col.jours ,Col.montant_paye ,Col.commentaire ) ;
	/**
	 * A null ResultSet yields an empty Cours. Otherwise columns are read by name (byIndex false),
	 * so their position in the query does not matter.
	 */
	public static ObjectPool.Factory<Cours> factory = new ObjectPool.Factory<Cours>() {
		public Cours create(ResultSet rs) throws SQLException  {
			return rs == null ? new Cours() : new Cours(rs, false) ;
		}
	} ;
	/**
	 * All five objects are read from the same ResultSet row, so the referenced objects get values
	 * only from columns the query actually returns. The related objects use their plain factories
	 * and do not follow their own references.
	 */
	public static ObjectPool.Factory<Cours> depthOneFactory = new ObjectPool.Factory<Cours>() {
		public Cours create(ResultSet rs) throws SQLException  {
			Cours res = Cours.factory.create(rs) ;
			res.stage = Stage.factory.create(rs) ;
			res.categorie = Categorie.factory.create(rs) ;
			res.discipline = Discipline.factory.create(rs) ;
			res.professeur = Professeur.factory.create(rs) ;
			return res ;
		}
	} ;
	/**
	 * Same as depthOneFactory, but each related object is built by its own completeFactory, so
	 * references are followed through the related classes as well.
	 */
	public static ObjectPool.Factory<Cours> completeFactory = new ObjectPool.Factory<Cours>() {
		public Cours create(ResultSet rs) throws SQLException  {
			Cours res = Cours.factory.create(rs) ;
			res.stage = Stage.completeFactory.create(rs) ;
			res.categorie = Categorie.completeFactory.create(rs) ;
			res.discipline = Discipline.completeFactory.create(rs) ;
			res.professeur = Professeur.completeFactory.create(rs) ;
			return res ;
		}
	} ;
	/**
	 * The pool is built with the plain factory, so the stage, categorie, discipline and professeur
	 * fields are not filled for these instances.
	 */
	public static ObjectPool<Cours> objectPool = new ObjectPool<Cours>(factory) ;

	public Integer id_cours ;
	/**
	 * Each id_ field holds the foreign key value, and the object field after it stays null unless
	 * depthOneFactory or completeFactory filled it.
	 */
	public Integer id_stage ;
	public Stage stage ;
	public Integer id_categorie ;
	public Categorie categorie ;
	public Integer id_discipline ;
	public Discipline discipline ;
	public Integer id_professeur ;
	public Professeur professeur ;
	public String nom_cours ;
	public Date debut ;
	public Date fin ;
	public Date debut_heure ;
	public Date fin_heure ;
	/**
	 * Meant to hold one of the seven day names listed for Col.jours in columns; nothing in this
	 * class checks the value.
	 */
	public String /*enum*/ jours ;
	public BigDecimal montant_paye ;
	public String commentaire ;
	public Date ctime ;
	public static final Cours dummy = new Cours() ;

	public static TableForm<Cours> getForm() {
		// Returns a new form backed by a fresh, empty Cours on each call.
		return new TableForm<Cours>(new Cours()) ;
	}
	
	public Cours() {}

	/**
	 * Parameters follow the same column order as the columns list.
	 */
	public Cours(Integer _id_cours ,Integer _id_stage ,Integer _id_categorie ,Integer _id_discipline ,Integer _id_professeur ,String _nom_cours ,Date _debut ,Date _fin ,Date _debut_heure ,Date _fin_heure ,String _jours ,BigDecimal _montant_paye ,String _commentaire ,Date _ctime)  {
		id_cours = _id_cours ;
		id_stage = _id_stage ;
		id_categorie = _id_categorie ;
		id_discipline = _id_discipline ;
		id_professeur = _id_professeur ;
		nom_cours = _nom_cours ;
		debut = _debut ;
		fin = _fin ;
		debut_heure = _debut_heure ;
		fin_heure = _fin_heure ;
		jours = _jours ;
		montant_paye = _montant_paye ;
		commentaire = _commentaire ;
		ctime = _ctime ;
	}

	public Cours(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex) ;
	}
	/**
	 * With byIndex true, columns are read by position in table order; otherwise they are read by
	 * name through Col.get. After each read, wasNull reports on that column. This matters because
	 * getInt returns 0 for SQL NULL: a null id_stage comes back as 0, wasNull is true, and the
	 * field is reset to null.
	 */
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException  {
		boolean wasNull ;
		
		id_cours 			= byIndex ? rs.getInt(1) 		: Col.id_cours.get(rs, Integer.class) ; wasNull = rs.wasNull() ; if (wasNull) id_cours = null ;
		id_stage 			= byIndex ? rs.getInt(2) 		: Col.id_stage.get(rs, Integer.class) ; wasNull = rs.wasNull() ; if (wasNull) id_stage = null ;
		id_categorie 		= byIndex ? rs.getInt(3) 		: Col.id_categorie.get(rs, Integer.class) ; wasNull = rs.wasNull() ; if (wasNull) id_categorie = null ;
		id_discipline 		= byIndex ? rs.getInt(4) 		: Col.id_discipline.get(rs, Integer.class) ; wasNull = rs.wasNull() ; if (wasNull) id_discipline = null ;
		id_professeur 		= byIndex ? rs.getInt(5) 		: Col.id_professeur.get(rs, Integer.class) ; wasNull = rs.wasNull() ; if (wasNull) id_professeur = null ;
		nom_cours 			= byIndex ? rs.getString(6) 	: Col.nom_cours.get(rs, String.class) ; wasNull = rs.wasNull() ; if (wasNull) nom_cours = null ;
		debut 				= byIndex ? rs.getDate(7) 		: Col.debut.get(rs, java.util.Date.class) ; wasNull = rs.wasNull() ; if (wasNull) debut = null ;
		fin 				= byIndex ? rs.getDate(8) 		: Col.fin.get(rs, java.util.Date.class) ; wasNull = rs.wasNull() ; if (wasNull) fin = null ;
		// getTime returns java.sql.Time, a subclass of java.util.Date, so it fits the Date field.
		debut_heure 		= byIndex ? rs.getTime(9) 		: Col.debut_heure.get(rs, java.sql.Time.class) ; wasNull = rs.wasNull() ; if (wasNull) debut_heure = null ;
		fin_heure 			= byIndex ? rs.getTime(10) 		: Col.fin_heure.get(rs, java.sql.Time.class) ; wasNull = rs.wasNull() ; if (wasNull) fin_heure = null ;
		jours 				= byIndex ? rs.getString(11) 	: Col.jours.get(rs, String.class) ; wasNull = rs.wasNull() ; if (wasNull) jours = null ;
		montant_paye 		= byIndex ? rs.getBigDecimal(12): Col.montant_paye.get(rs, BigDecimal.class) ; wasNull = rs.wasNull() ; if (wasNull) montant_paye = null ;
		commentaire 		= byIndex ? rs.getString(13) 	: Col.commentaire.get(rs, String.class) ; wasNull = rs.wasNull() ; if (wasNull) commentaire = null ;
		// getTimestamp keeps both date and time for ctime, where getDate on columns 7 and 8 does
		// not.
		ctime 				= byIndex ? rs.getTimestamp(14) 		: Col.ctime.get(rs, java.util.Date.class) ; wasNull = rs.wasNull() ; if (wasNull) ctime = null ;
	}

	/**
	 * Uses no instance fields. It passes the twelve userFields values in userFields order and
	 * leaves out id_cours and ctime, so the array order must stay aligned with that list.
	 */
	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull ,Integer _id_stage ,Integer _id_categorie ,Integer _id_discipline ,Integer _id_professeur ,String _nom_cours ,Date _debut ,Date _fin ,Date _debut_heure ,Date _fin_heure ,String _jours ,BigDecimal _montant_paye ,String _commentaire ) throws SQLException {
		getTable().insertSmart(qcOrNull ,new Object[]{_id_stage ,_id_categorie ,_id_discipline ,_id_professeur ,_nom_cours ,_debut ,_fin ,_debut_heure ,_fin_heure ,_jours ,_montant_paye ,_commentaire}) ;
	}

	public Object get(Col c) {
		switch (c) {
			case id_cours: return id_cours ;
			case id_stage: return id_stage ;
			case id_categorie: return id_categorie ;
			case id_discipline: return id_discipline ;
			case id_professeur: return id_professeur ;
			case nom_cours: return nom_cours ;
			case debut: return debut ;
			case fin: return fin ;
			case debut_heure: return debut_heure ;
			case fin_heure: return fin_heure ;
			case jours: return jours ;
			case montant_paye: return montant_paye ;
			case commentaire: return commentaire ;
			case ctime: return ctime ;
			// Any Col outside this table's fourteen columns returns null.
			default: return null ;
		}
	}
	/**
	 * Only the four foreign-key columns map to objects. The result is also null when the
	 * referenced object was not loaded.
	 */
	public Object getForeign(Col c) {
		switch(c) {
			case id_stage: return stage ;
			case id_categorie: return categorie ;
			case id_discipline: return discipline ;
			case id_professeur: return professeur ;
			default: return null ;
		}
	}

	public TableView getTable() { return table ; }
	public List<Column> getColumns() { return columns ; }
	public List<Col> getPrimary() {	return primaryFields ; }
	public List<Col> getMandatory() { return mandatoryFields ; }
	public List<Col> getUserInput() { return userFields ; }

	/**
	 * Quotes only the text columns, so a null nom_cours prints as 'null' while null numbers and
	 * dates print as bare null.
	 */
	public String toString() { return id_cours + " " + id_stage + " " + id_categorie + " " + id_discipline + " " + id_professeur + " " + "'" + nom_cours + "'" + " " + debut + " " + fin + " " + debut_heure + " " + fin_heure + " " + "'" + jours + "'" + " " + montant_paye + " " + "'" + commentaire + "'" + " " + ctime ; }
}
