/*
 * Maps rows of the stage table to Stage objects and describes that table's columns to the shared
 * database layer. The static lists and the AutoGenIF getters give callers the same column, key,
 * mandatory and user-input metadata. The factories supply ObjectPool with instances built from a
 * ResultSet through fillFromDB, and get then exposes the three values by Col key. insertSmart
 * sends only nom_stage, the single entry in userFields.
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

public class Stage implements AutoGenIF {
	public final static TableView table = TableView.stage;
	
	public final static List<Column> columns = Arrays.asList(
		
		new Column( TableView.stage, Col.id_stage, DataTypes.INT, null, null, null, true, true, false, false),
		
		new Column( TableView.stage, Col.nom_stage, DataTypes.VARCHAR, 200, null, null, false, false, true, true),
		
		new Column( TableView.stage, Col.ctime, DataTypes.TIMESTAMP, null, null, null, false, false, true, false));
	
	/**
	 * Only nom_stage is user input, ctime is mandatory without being user input, and id_stage
	 * alone forms the key.
	 */
	public final static List<Col>
	primaryFields = Arrays.asList( Col.id_stage
	),mandatoryFields = Arrays.asList( Col.nom_stage,
	Col.ctime
	),userFields = Arrays.asList( Col.nom_stage
	);
	public static ObjectPool.Factory<Stage> factory = new ObjectPool.Factory<Stage>() {
		@Override
		public Stage create( ResultSet rs ) throws SQLException {
			// A null ResultSet yields an empty Stage; otherwise the row is read by column name,
			// since byIndex is false here.
			return rs == null ? new Stage() : new Stage( rs, false );
		}
	};
	/**
	 * Both this factory and completeFactory return exactly what factory builds, with no extra
	 * steps.
	 */
	public static ObjectPool.Factory<Stage> depthOneFactory = new ObjectPool.Factory<Stage>() {
		@Override
		public Stage create( ResultSet rs ) throws SQLException {
			Stage res = factory.create( rs );
			return res;
		}
	};
	public static ObjectPool.Factory<Stage> completeFactory = new ObjectPool.Factory<Stage>() {
		@Override
		public Stage create( ResultSet rs ) throws SQLException {
			Stage res = factory.create( rs );
			
			return res;
		}
	};
	public static ObjectPool<Stage> objectPool = new ObjectPool<Stage>( factory );
	
	//COLUMNS
	public Integer id_stage;
	public String nom_stage;
	public Date ctime;
	
	public final static Stage dummy = new Stage();
	public static TableForm<Stage> getForm () { return new TableForm<>(new Stage());}
	
	public Stage () {
	}
	
	public Stage( Integer id_stage, String nom_stage, Date ctime ) {
		this.id_stage = id_stage;
		this.nom_stage = nom_stage;
		this.ctime = ctime;
	}
	
	public Stage( ResultSet rs, boolean byIndex ) throws SQLException {
		fillFromDB( rs, byIndex );
	}
	
	@Override
	public void fillFromDB( ResultSet rs, boolean byIndex ) throws SQLException {
		// Positional reads 1 to 3 assume the result columns arrive in the order id_stage,
		// nom_stage, ctime.
		id_stage 			= byIndex ? rs.getInt( 1 ):  Col.id_stage.get( rs, Integer.class );
		// getInt returns 0 for SQL NULL, and wasNull reports only on the most recent read, so each
		// check must come straight after its own read to restore null.
		if ( rs.wasNull() ) id_stage = null;
		nom_stage 			= byIndex ? rs.getString( 2 ): Col.nom_stage.get( rs, String.class );
		if ( rs.wasNull() ) nom_stage = null;
		ctime 			= byIndex ? rs.getTimestamp( 3 ):  Col.ctime.get( rs, Date.class );
		if ( rs.wasNull() ) ctime = null;
	}
	
	/**
	 * The array holds values in userFields order, which here is just the name.
	 */
	public void insertSmart( QueryConsumer.NonSelectConsumer qcOrNull, String _nom_stage ) throws SQLException {
		getTable().insertSmart(qcOrNull, new Object[]{ _nom_stage });
	}
	
	@Override
	public Object get( Col c ) {
		switch ( c ) {
		case ctime: return ctime;
		case id_stage: return id_stage;
		case nom_stage: return nom_stage;
		default: break;
		}
		return null;
	}
	@Override
	public Object getForeign( Col c ) {
		// No case is listed, so every Col gives null.
		switch ( c ) {
		default: break;
		}
		return null;
	}
	
	@Override
	public TableView getTable() {
		return table;
	}
	@Override
	public List<Column> getColumns() {
		return columns;
	}
	@Override
	public List<Col> getPrimary() {
		return primaryFields;
	}
	@Override
	public List<Col> getMandatory() {
		return mandatoryFields;
	}
	@Override
	public List<Col> getUserInput() {
		return userFields;
	}
	
	@Override
	public String toString() {
		// For id 3, name Intro and a null ctime this gives 3 'Intro' null.
		return new StringBuilder().append(id_stage).append(" "
		).append("'").append(nom_stage).append("'").append(" "
		).append(ctime).toString();
	}
}
