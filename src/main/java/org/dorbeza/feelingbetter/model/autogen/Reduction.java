/*
 * Reduction maps one row of the reduction table to a plain object with one public field per
 * column. Static metadata lists the table's columns, primary key, mandatory fields and
 * user-editable fields. The factories and object pool build instances from a ResultSet through
 * fillFromDB, which reads the columns either by position or by name. The get and getTable family
 * then expose the field values and the metadata through AutoGenIF, and insertSmart hands a new row
 * to the TableView.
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

@SuppressWarnings("all")
public class Reduction implements AutoGenIF
{
//Columns data
	static public final TableView table  = TableView.reduction;
	/**
	 * The order here matches the positions read in fillFromDB by index, with id_reduction at 1
	 * through ctime at 9, so reordering entries without changing those reads would put values in
	 * the wrong fields.
	 */
	static public final List<Column> columns = Arrays.asList(new Column[] { 
		new Column( TableView.reduction, Col.id_reduction, DataTypes.INT, null, null,null,true,true,false,false),
		new Column( TableView.reduction, Col.nom_reduction, DataTypes.VARCHAR, 200, null,null,false,false,true,true),
		new Column( TableView.reduction, Col.val, DataTypes.NUMERIC, null, null,null,false,false,true,true),
		new Column( TableView.reduction, Col.arrondi, DataTypes.NUMERIC, null, null,null,false,false,true,true),
		new Column( TableView.reduction, Col.cumulable, DataTypes.BOOL, null, null,null,false,false,false,true),
		new Column( TableView.reduction, Col.regex_type, DataTypes.TINYTEXT, null, null,null,false,false,false,true),
		new Column( TableView.reduction, Col.regex_nom, DataTypes.TINYTEXT, null, null,null,false,false,false,true),
		new Column( TableView.reduction, Col.categorie_f, DataTypes.TINYTEXT, null, null,null,false,false,false,true),
		new Column( TableView.reduction, Col.ctime, DataTypes.TIMESTAMP, null, null,null,false,false,true,false)
	});
	static public final List<Col> primaryFields = Arrays.asList(new Col[] { Col.id_reduction });
	/**
	 * ctime is mandatory but is not in userFields, and id_reduction appears in neither list.
	 */
	static public final List<Col> mandatoryFields = Arrays.asList(new Col[] { Col.nom_reduction, Col.val, Col.arrondi, Col.ctime });
	static public final List<Col> userFields = Arrays.asList(new Col[] { Col.nom_reduction, Col.val, Col.arrondi, Col.cumulable, Col.regex_type, Col.regex_nom, Col.categorie_f });
	
//Factories Methods
	public static ObjectPool.Factory<Reduction> factory = new ObjectPool.Factory<Reduction>()	{
		// A null ResultSet yields an empty instance with every field null; otherwise columns are
		// read by name, since byIndex is false.
		public Reduction create(ResultSet rs) throws SQLException { return rs == null ? new Reduction() : new Reduction(rs, false); }
		};
	public static ObjectPool.Factory<Reduction> depthOneFactory = new ObjectPool.Factory<Reduction>() {
		public Reduction create(ResultSet rs) throws SQLException {
			// Both depthOneFactory and completeFactory return exactly what the plain factory
			// builds, with nothing added between creation and return.
			final Reduction res = factory.create(rs);
			
			return res;
			}
		};
	public static ObjectPool.Factory<Reduction> completeFactory = new ObjectPool.Factory<Reduction>() {
		public Reduction create(ResultSet rs) throws SQLException {
			final Reduction res = factory.create(rs);
			
			return res;
			}
		};
	/**
	 * The pool is built on the plain factory, so pooled instances are filled by column name.
	 */
	public static ObjectPool<Reduction> objectPool = new ObjectPool<Reduction>(factory);

	//Attributes
	public java.lang.Integer id_reduction;
	public java.lang.String nom_reduction;
	public java.math.BigDecimal val;
	public java.math.BigDecimal arrondi;
	public java.lang.Boolean cumulable;
	public java.lang.String regex_type;
	public java.lang.String regex_nom;
	public java.lang.String categorie_f;
	public java.util.Date ctime;

//Dummy instance
	static public final Reduction dummy = new Reduction();
	/**
	 * Each call builds a fresh empty instance for the form rather than reusing dummy.
	 */
	public static TableForm<Reduction> getForm() { return new TableForm<Reduction>(new Reduction()); }
//Constructors
	public Reduction(){ }
	public Reduction(java.lang.Integer id_reduction,java.lang.String nom_reduction,java.math.BigDecimal val,java.math.BigDecimal arrondi,java.lang.Boolean cumulable,java.lang.String regex_type,java.lang.String regex_nom,java.lang.String categorie_f,java.util.Date ctime){
		this.id_reduction = id_reduction;
		this.nom_reduction = nom_reduction;
		this.val = val;
		this.arrondi = arrondi;
		this.cumulable = cumulable;
		this.regex_type = regex_type;
		this.regex_nom = regex_nom;
		this.categorie_f = categorie_f;
		this.ctime = ctime;
	}
	/**
	 * byIndex true reads columns by position 1 to 9; false reads them by name through Col.
	 */
	public Reduction(final ResultSet rs, boolean byIndex) throws SQLException{ fillFromDB(rs,byIndex); }


//Load from DB
	@Override 
	public void fillFromDB(final ResultSet _rs, boolean byIndex) throws SQLException{
		// getInt returns 0 for SQL NULL, so wasNull, which reports on the most recent read,
		// restores null. Each check must directly follow its own read, and the same pattern
		// repeats for every column.
		id_reduction = byIndex ? _rs.getInt(1) : Col.id_reduction.get(_rs, Integer.class);
		if( _rs.wasNull() ) id_reduction = null;
		nom_reduction = byIndex ? _rs.getString(2) : Col.nom_reduction.get(_rs, String.class);
		if( _rs.wasNull() ) nom_reduction = null;
		val = byIndex ? _rs.getBigDecimal(3) : Col.val.get(_rs, BigDecimal.class);
		if( _rs.wasNull() ) val = null;
		arrondi = byIndex ? _rs.getBigDecimal(4) : Col.arrondi.get(_rs, BigDecimal.class);
		if( _rs.wasNull() ) arrondi = null;
		// getBoolean returns false for SQL NULL, so without the wasNull check a missing value
		// would read as false.
		cumulable = byIndex ? _rs.getBoolean(5) : Col.cumulable.get(_rs, Boolean.class);
		if( _rs.wasNull() ) cumulable = null;
		regex_type = byIndex ? _rs.getString(6) : Col.regex_type.get(_rs, String.class);
		if( _rs.wasNull() ) regex_type = null;
		regex_nom = byIndex ? _rs.getString(7) : Col.regex_nom.get(_rs, String.class);
		if( _rs.wasNull() ) regex_nom = null;
		categorie_f = byIndex ? _rs.getString(8) : Col.categorie_f.get(_rs, String.class);
		if( _rs.wasNull() ) categorie_f = null;
		// By position the value is a java.sql.Timestamp, which is a subclass of Date.
		ctime = byIndex ? _rs.getTimestamp(9) : Col.ctime.get(_rs, Date.class);
		if( _rs.wasNull() ) ctime = null;
		}

	//Insert smart method
		public void insertSmart(QueryConsumer.NonSelectConsumer qcOrNull 
			,java.lang.String _nom_reduction
			,java.math.BigDecimal _val
			,java.math.BigDecimal _arrondi
			,java.lang.Boolean _cumulable
			,java.lang.String _regex_type
			,java.lang.String _regex_nom
			,java.lang.String _categorie_f
		) throws SQLException
		{
			// Neither id_reduction nor ctime is passed; the arguments follow the order of
			// userFields.
			getTable().insertSmart(qcOrNull, _nom_reduction, _val, _arrondi, _cumulable, _regex_type, _regex_nom, _categorie_f);
		} 

	//Getters	
	
	@Override public Object get(final Col c){
		final Object res;
	
		// A Col outside this table reaches default and returns null, the same result as a column
		// whose value is null.
		switch(c){
			case id_reduction: res = id_reduction; break;
			case nom_reduction: res = nom_reduction; break;
			case val: res = val; break;
			case arrondi: res = arrondi; break;
			case cumulable: res = cumulable; break;
			case regex_type: res = regex_type; break;
			case regex_nom: res = regex_nom; break;
			case categorie_f: res = categorie_f; break;
			case ctime: res = ctime; break;
		 default:
			 return null;
		}//end of switch
		
		return res;
		}//end of method

	/**
	 * Every column falls through to default, so getForeign always returns null.
	 */
	@Override public Object getForeign(final Col t){ switch(t){ default: break; } return null; } 

	@Override public TableView getTable() { return table; }
	@Override public List<Column> getColumns() { return columns; }
	@Override public List<Col> getPrimary() { return primaryFields; }
	@Override public List<Col> getMandatory() { return mandatoryFields; }
	@Override public List<Col> getUserInput() { return userFields; }


	@Override
	public String toString() {
		// Text fields are wrapped in quotes and nulls print as null. For example, id_reduction 3,
		// nom_reduction "Promo" and all other fields null gives "3 'Promo' null null null 'null'
		// 'null' 'null' null".
		return 
		(id_reduction + " ") + (("'" + nom_reduction + "'") + " ") + (val + " ") + (arrondi + " ") + (cumulable + " ") + (("'" + regex_type + "'") + " ") + (("'" + regex_nom + "'") + " ") + (("'" + categorie_f + "'") + " ") + ctime
		;
		}



} //end of class
