/*
 * Holds a person's id, surname and first name and builds a display name as surname, a space, then
 * first name. getNameFromId loads one row through Query.persDetail and wraps it in a new helper to
 * get that name. isEleve and isProf run their queries with this object's id. Equality depends on
 * the id alone.
 */
package org.dorbeza.feelingbetter.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class PersonneHelper
{
	public static final String SEPARATOR = " ";
	public static final int NOM_IDX = 3;
	public static final int PRENOM_IDX = 4;
	
	public int id;
	public String nom, prenom;
	public PersonneHelper(){}
	
	public PersonneHelper(int id, String nom, String prenom){
		this.id = id;
		this.nom = nom;
		this.prenom = prenom;
	}
	
	public static String getNameFromId(int id){
		try{ResultSet rs = Query.persDetail.select(id);
			// An id with no row, or a failed query, gives "N° " and the id, such as "N° 42" for
			// 42, never null.
			if (!rs.next()) return "N° "+id;
			Personne p = Personne.objectPool.get(rs);
			PersonneHelper pers = new PersonneHelper(p.id_personne, 
					p.nom, 
					p.prenom);
			return pers.toString();
		}catch(SQLException x){UIHelper.logger.logError("", x); return "N° "+id;}
	}
	
	public boolean isEleve()throws SQLException
	{
		// Takes the first column of the first row as the answer.
		ResultSet rs = Query.isEleve.select(this.id); rs.next();
		return rs.getBoolean(1);
	}
	
	public boolean isProf()throws SQLException
	{
		ResultSet rs = Query.isProf.select(this.id); rs.next();
		return rs.getBoolean(1);
	}

	@Override
	public String toString(){ return getName(); }
	
	@Override
	public boolean equals(Object obj){
		if (obj == null || !(obj instanceof PersonneHelper)) return false;
		// Two helpers with the same id are equal even when their names differ.
		if (this.id == ((PersonneHelper) obj).id) return true;
		else return false;
	}
	
	public String getName(){ return nom+SEPARATOR+prenom; }
	public static String getName(Personne p) { return p.nom+SEPARATOR+p.prenom; }

}
