package org.dorbeza.feelingbetter.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.TableView;

/**
 * Contract for generated row objects: filled from a cursor, exposing values and the column groups
 * of their table.
 */
public interface AutoGenIF {
	/** fill a pojo from its table view's cursor, in position
	 * @param byIndex <code>true</code> to read the columns by position, <code>false</code> by name */
	public void fillFromDB(ResultSet r, boolean byIndex) throws SQLException;
	public Object get(Col c);
	public Object getForeign(Col c);

	public TableView getTable();
	public List<Column> getColumns();
	public List<Col> getPrimary();
	public List<Col> getMandatory();
	public List<Col> getUserInput();
}
