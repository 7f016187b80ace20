/*
 * Search-and-details tab that lists tenants. It pairs a Locataire prototype with a
 * LocataireSplitPane, builds each result row with Locataire.depthOneFactory, and searches through
 * Query.locataireSrch.
 */
package org.dorbeza.feelingbetter.tabs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JToolBar;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.autogen.Locataire;

public class LocataireTab extends TableSearchDetailsTab<Locataire> {

    public LocataireTab() {
        super(new Locataire(), new LocataireSplitPane());
    }

    @Override
    public Locataire create(ResultSet rs) throws SQLException {
        return Locataire.depthOneFactory.create(rs);
    }
    
	@Override
	public QueryParams.SelectParams getSearchQuery(String filterTxt) {
		// A null filter is replaced by "*" before it is passed as the search parameter, so the
		// query always receives a non-null value.
		return new QueryParams.SelectParams(Query.locataireSrch , filterTxt == null ? "*" : filterTxt);
	}

	@Override
	protected List<Col> getColsToDisplay() {
		return null;
	}

	@Override
	protected void customizeToolbar(JToolBar toolbar) {
	}
}
