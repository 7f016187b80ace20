/*
 * Professor search tab. It plugs a Professeur model and a ProfSplitPane into TableSearchDetailsTab
 * and supplies the row mapping and the search query.
 */
package org.dorbeza.feelingbetter.tabs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JToolBar;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.model.autogen.Professeur;

public class ProfTab extends TableSearchDetailsTab<Professeur> {

	public ProfTab() {
		super(new Professeur(), new ProfSplitPane());
	}

	@Override
	public Professeur create(ResultSet rs) throws SQLException {
		Professeur professeur = Professeur.factory.create(rs);
		Personne personne = Personne.factory.create(rs);
		professeur.personne = personne;
		return professeur;
	}

	@Override
	protected QueryParams.SelectParams getSearchQuery(String filterTxt) {
		// A null filter is sent as "*".
		return new QueryParams.SelectParams(Query.profSrch, filterTxt == null ? "*" : filterTxt);
	}

	@Override
	protected List<Col> getColsToDisplay() {
		return null;
	}

	@Override
	protected void customizeToolbar(JToolBar toolbar) {
	}
}
