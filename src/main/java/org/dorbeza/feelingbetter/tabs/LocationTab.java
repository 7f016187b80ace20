/*
 * Deprecated search-and-details tab for Location records. It builds rows with
 * Location.completeFactory and searches with Query.locationSrch, sending "*" when the filter is
 * null.
 */
package org.dorbeza.feelingbetter.tabs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JToolBar;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.autogen.Location;

@Deprecated
public class LocationTab extends TableSearchDetailsTab<Location> {

	public LocationTab() {
		super(new Location(), new LocationSplitPane());
	}

	@Override
	public Location create(ResultSet rs) throws SQLException {
		// Rows are built with completeFactory, whereas the tenant tab uses depthOneFactory.
		Location loc = Location.completeFactory.create(rs);
		return loc;
	}

	@Override
	public QueryParams.SelectParams getSearchQuery(String filterTxt) {
		return new QueryParams.SelectParams(Query.locationSrch, filterTxt == null ? "*" : filterTxt);
	}

	@Override
	protected List<Col> getColsToDisplay() {
		return null;
	}

	@Override
	protected void customizeToolbar(JToolBar toolbar) {
	}
}
