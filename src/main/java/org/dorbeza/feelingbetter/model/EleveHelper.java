/*
 * Student-specific queries on a person, plus the query choice for the student search. The instance
 * methods run queries keyed by the inherited id. eleveSearch picks a query from the shape of the
 * input and adds optional ordering and a row limit.
 */
package org.dorbeza.feelingbetter.model;

import static org.dorbeza.feelingbetter.io.db.Query.eleveCodeSrch;
import static org.dorbeza.feelingbetter.io.db.Query.eleveNomBegSrch;
import static org.dorbeza.feelingbetter.io.db.Query.eleveS;
import static org.dorbeza.feelingbetter.io.db.Query.eleveSocialSrch;
import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.tabs.EleveTab;

public class EleveHelper extends PersonneHelper {

	public static final Integer ELEVE_LIMIT = 100;
	
	/**
	 * Returns the date in the first column of the first row, or null when the query returns no
	 * row.
	 */
	public Date finInscription() throws SQLException {
		ResultSet rs = Query.finInscrit.select(id);
		if (rs.next()) return rs.getDate(1);
		return null;
	}
	
	/**
	 * True as soon as the query returns at least one row.
	 */
	public boolean isInscrit() throws SQLException {
		ResultSet rs = Query.isInscrit.select(id);
		return rs.next();
	}

	/**
	 * Expects exactly one row: the result of next() is not checked before the boolean is read.
	 */
	public boolean isStudent() throws SQLException {
		ResultSet rs = Query.isStudent.select(id);
		rs.next();
		return rs.getBoolean(1);
	}

	public String toString() {
		try {
			return super.toString()
			+":"
			+"inscrit:"+isInscrit();
		} catch (SQLException e) {
			logger.logError("", e);
			return super.toString();
		}
	}

	/**
	 * Matches only input made wholly of two or more digits.
	 */
	public static final Pattern numeric = Pattern.compile("[0-9][0-9]+");
	public static QueryParams.SelectParams eleveSearch(String input) {
		return eleveSearch(input, null);
	}
	/**
	 * Null or empty input lists everyone, with no parameter. Input longer than minFilterLength
	 * (default 2) goes to the code search if numeric, otherwise to the social search. Shorter
	 * input goes to the name-prefix search. With the default, "12" (length 2) uses the name-prefix
	 * search while "123" uses the code search. The select name includes the order with its spaces
	 * removed, so each ordering gets its own name.
	 */
	public static QueryParams.SelectParams eleveSearch(String input, EleveTab.OrderBy order) {
		Query q;
		if (input == null || input.length() == 0) q = eleveS;
		else if (input.length() > Config.getInt(Config.C.minFilterLength, 2)) {
			if (numeric.matcher(input).matches()) q = eleveCodeSrch;
			else q = eleveSocialSrch;
		} else q = eleveNomBegSrch;
		String name = q.getName() + (order == null ? "" : "By"+order.toString().replaceAll(" ", "")); 
		Object[] o = new Object[]{
				q, (order == null ? "" : order.qAppend())
				, " LIMIT ", ELEVE_LIMIT
		};
		return q == eleveS ? new QueryParams.SelectParams(new Datasource.SimpleSelect(name, o)) :
			new QueryParams.SelectParams(new Datasource.SimpleSelect(name, o), input);
	}

}
