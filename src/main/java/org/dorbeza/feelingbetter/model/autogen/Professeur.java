/*
 * Maps rows of the professeur table to Java objects. Static column metadata describes its two
 * columns, id_personne and actif. Three factories build instances from a JDBC ResultSet, with or
 * without the linked Personne. fillFromDB reads a row either by column name or by position, and
 * keeps SQL NULL as Java null. get and getForeign let callers read a value, or the linked object,
 * by Col.
 */
package org.dorbeza.feelingbetter.model.autogen;

import java.util.Arrays;
import java.util.List;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.AutoGenIF;

public class Professeur implements AutoGenIF
{
	public static final TableView table = TableView.professeur;
	public static final List<Column> columns = Arrays.asList(
		new Column[] { 
		new Column(TableView.professeur, Col.id_personne,org.dorbeza.feelingbetter.model.DataTypes.INT,null,null,"Personne",true,false,true,true), 
		new Column(TableView.professeur, Col.actif,org.dorbeza.feelingbetter.model.DataTypes.BOOL,null,null,null,false,false,false,true) 
		});
	public static final List<Col> primaryFields = Arrays.asList(new Col[] { Col.id_personne });
	public static final List<Col> mandatoryFields = Arrays.asList(new Col[] { Col.id_personne });
	public static final List<Col> userFields = Arrays.asList(new Col[] { Col.id_personne, Col.actif });

	public static org.dorbeza.feelingbetter.model.ObjectPool.Factory<Professeur> factory = new org.dorbeza.feelingbetter.model.ObjectPool.Factory<Professeur>() {
		public Professeur create(java.sql.ResultSet rs) throws java.sql.SQLException
		{
			// A null ResultSet yields an empty instance; otherwise the row is read by column name,
			// not by position.
			return rs == null ? new Professeur() : new Professeur(rs, false);
		}
	};
	
	public static org.dorbeza.feelingbetter.model.ObjectPool.Factory<Professeur> depthOneFactory = new org.dorbeza.feelingbetter.model.ObjectPool.Factory<Professeur>() {
		public Professeur create(java.sql.ResultSet rs) throws java.sql.SQLException
		{
			// Professeur and Personne are both built from the same row, so the ResultSet must
			// carry the columns of both.
			Professeur res = factory.create(rs);
			res.personne = Personne.factory.create(rs);
			return res;
		}
	};
		
	public static org.dorbeza.feelingbetter.model.ObjectPool.Factory<Professeur> completeFactory = new org.dorbeza.feelingbetter.model.ObjectPool.Factory<Professeur>() {
		public Professeur create(java.sql.ResultSet rs) throws java.sql.SQLException
		{
			Professeur res = factory.create(rs);
			// This differs from depthOneFactory only in building the Personne with
			// Personne.completeFactory.
			res.personne = Personne.completeFactory.create(rs);
			return res;
		}
	};
		
	/**
	 * The pool is given the plain factory, so the ObjectPool receives the factory that leaves
	 * personne unset.
	 */
	public static org.dorbeza.feelingbetter.model.ObjectPool<Professeur> objectPool = new org.dorbeza.feelingbetter.model.ObjectPool<Professeur>(factory);

	public Integer id_personne;
	/**
	 * Only depthOneFactory and completeFactory set this field; fillFromDB and the constructors
	 * leave it null.
	 */
	public Personne personne; 
	public Boolean actif;

	public static org.dorbeza.feelingbetter.ui.components.TableForm<Professeur> getForm()
	{
		return new org.dorbeza.feelingbetter.ui.components.TableForm<Professeur>(new Professeur());
	}
	public Professeur()
	{		
	}
	
	public Professeur(Integer _id_personne,Boolean _actif)
	{		
		this.id_personne = _id_personne;
		this.actif = _actif;
	}

	public Professeur(java.sql.ResultSet rs, boolean byIndex) throws java.sql.SQLException
	{
		fillFromDB(rs, byIndex);
	}
	
	public void fillFromDB(java.sql.ResultSet rs, boolean byIndex) throws java.sql.SQLException
	{
		// Positional mode assumes id_personne is column 1 and actif is column 2, the same order as
		// in columns.
		id_personne = byIndex ? rs.getInt(1) : Col.id_personne.get(rs, Integer.class);
		// rs.getInt returns 0 for SQL NULL, so wasNull must be checked right after each read to
		// restore null.
		if (rs.wasNull()) id_personne = null;
		actif = byIndex ? rs.getBoolean(2) : Col.actif.get(rs, Boolean.class);
		if (rs.wasNull()) actif = null;
	}
	
	public void insertSmart(org.dorbeza.feelingbetter.io.db.transport.QueryConsumer.NonSelectConsumer qcOrNull,Integer _id_personne,Boolean _actif) throws java.sql.SQLException
	{
		// The values are passed in the order of columns; this instance's own fields are not used.
		getTable().insertSmart(qcOrNull, new Object[] { _id_personne, _actif });
	}
	
	public Object get(Col c)
	{
		switch(c)
		{
			case id_personne:
				return this.id_personne;
			case actif:
				return this.actif;
			default:
				return null;
		}
	}
	
	public Object getForeign(Col c)
	{
		switch (c)
		{
			case id_personne:
				// Only id_personne links to another object, which is the Personne loaded by the
				// richer factories.
				return this.personne;
			default:
				return null;
		}
	}

	public TableView getTable()
	{
		return table;
	}
	
	public List<Column> getColumns()
	{
		return columns;
	}

	public List<Col> getPrimary()
	{
		return primaryFields;
	}	

	public List<Col> getMandatory()
	{
		return mandatoryFields;
	}
	
	public List<Col> getUserInput()
	{
		return userFields;
	}
	
	@Override
	public String toString() { return id_personne + " " + actif; }

	public static final Professeur dummy = new Professeur();
};
