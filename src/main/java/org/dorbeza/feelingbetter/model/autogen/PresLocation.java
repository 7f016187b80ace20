/*
 * Holds one row of the pres_location table: a location id, a day and a presence value, plus an
 * optional linked Location object. Static lists describe the table's columns, key and required and
 * user-editable fields, and instance getters return those shared lists. The factories build
 * instances from a ResultSet row by column name, at different depths of linked Location data. get
 * and getForeign let generic code read fields by Col without knowing this class.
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

public class PresLocation implements AutoGenIF {

	public static TableForm<PresLocation> getForm() {
		return new TableForm<PresLocation>(new PresLocation());
	}

	public final static TableView table = TableView.pres_location;

	/**
	 * Column order here matches the positions 1 to 3 that fillFromDB reads when byIndex is true.
	 * The presence column is an ENUM limited to three listed strings.
	 */
	public final static List<Column> columns = Arrays.asList(new Column(TableView.pres_location, Col.id_location,
			DataTypes.INT, null, null, "Location", true, false, true, true), new Column(TableView.pres_location,
			Col.jour, DataTypes.DATE, null, null, null, true, false, true, true), new Column(TableView.pres_location,
			Col.presence, DataTypes.ENUM, null, Arrays.asList("Pr\u00e9sent",
					"Absence pr\u00e9vue", "Absence factur\u00e9e"), null, false, false, false,
			true));

	/**
	 * The key is the pair of location and day, so each location has at most one presence row per
	 * day.
	 */
	public final static List<Col> primaryFields = Arrays.asList(Col.id_location, Col.jour);

	public final static List<Col> mandatoryFields = Arrays.asList(Col.id_location, Col.jour);

	/**
	 * presence is user-editable but, unlike the two key fields, not mandatory.
	 */
	public final static List<Col> userFields = Arrays.asList(Col.id_location, Col.jour, Col.presence);

	public static ObjectPool.Factory<PresLocation> factory = new ObjectPool.Factory<PresLocation>() {

		@Override
		public PresLocation create(ResultSet rs) throws SQLException {
			// A null ResultSet yields an empty instance; otherwise fields are read by column name.
			return rs == null ? new PresLocation() : new PresLocation(rs, false);
		}
	};

	public static ObjectPool.Factory<PresLocation> depthOneFactory = new ObjectPool.Factory<PresLocation>() {

		@Override
		public PresLocation create(ResultSet rs) throws SQLException {
			PresLocation res = PresLocation.factory.create(rs);
			// Location is filled from the same row, so the query must join the Location columns
			// alongside these ones.
			res.location = Location.factory.create(rs);
			return res;
		}
	};

	public static ObjectPool.Factory<PresLocation> completeFactory = new ObjectPool.Factory<PresLocation>() {

		@Override
		public PresLocation create(ResultSet rs) throws SQLException {
			PresLocation res = PresLocation.factory.create(rs);
			// Uses Location's complete factory, so Location's own linked data is filled from this
			// row too.
			res.location = Location.completeFactory.create(rs);
			return res;
		}
	};

	/**
	 * The pool uses the plain factory, so pooled instances leave location null.
	 */
	public static ObjectPool<PresLocation> objectPool = new ObjectPool<PresLocation>(factory);

	public Integer id_location;
	public Location location;
	public Date jour;
	public String presence;

	public final static PresLocation dummy = new PresLocation();

	public PresLocation() {
	}

	public PresLocation(Integer id_location, Date jour, String presence) {
		this.id_location = id_location;
		this.jour = jour;
		this.presence = presence;
	}

	public PresLocation(ResultSet rs, boolean byIndex) throws SQLException {
		fillFromDB(rs, byIndex);
	}

	@Override
	public void fillFromDB(ResultSet rs, boolean byIndex) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull resets the field: a NULL id gives 0, then
		// null.
		this.id_location = byIndex ? rs.getInt(1) : Col.id_location.get(rs, Integer.class);
		if (rs.wasNull())
			this.id_location = null;
		this.jour = byIndex ? rs.getDate(2) : Col.jour.get(rs, Date.class);
		if (rs.wasNull())
			this.jour = null;
		this.presence = byIndex ? rs.getString(3) : Col.presence.get(rs, String.class);
		if (rs.wasNull())
			this.presence = null;
	}

	public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull, Integer id_location, Date jour, String presence)
			throws SQLException {
		// Instance fields are not used; the arguments go in column order: location, day, presence.
		getTable().insertSmart(qcOrNull, new Object[] { id_location, jour, presence });
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#get(org.dorbeza.feelingbetter.io.db.Col) */
	@Override
	public Object get(Col columnName) {
		// Any Col outside this table returns null, the same as an unset field.
		switch (columnName) {
		case id_location:
			return id_location;
		case jour:
			return jour;
		case presence:
			return presence;
		default:
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#getForeign(org.dorbeza.feelingbetter.io.db.Col) */
	@Override
	public Object getForeign(Col columnName) {
		switch (columnName) {
		case id_location:
			// location is null unless the instance came from depthOneFactory or completeFactory.
			return location;
		default:
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#getTable() */
	@Override
	public TableView getTable() {
		return table;
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#getColumns() */
	@Override
	public List<Column> getColumns() {
		return columns;
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#getPrimary() */
	@Override
	public List<Col> getPrimary() {
		return primaryFields;
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#getMandatory() */
	@Override
	public List<Col> getMandatory() {
		return mandatoryFields;
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.model.AutoGenIF#getUserInput() */
	@Override
	public List<Col> getUserInput() {
		return userFields;
	}

	@Override
	public String toString() {
		// Prints the three fields in order with presence in quotes; an unset presence shows as
		// 'null'.
		return id_location + " " + jour + " '" + presence + "'";
	}

}
