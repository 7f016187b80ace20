/*
 * Fills a quote or invoice Excel template with one record's values and saves it, and builds the
 * queries behind that. generateDF reads a workbook from the configured template file, or from the
 * bundled resource when that file does not exist, lets fillSheetWithValues write fixed cells from
 * a ColMap, then saves to the record's fichier path or to a path built from a configurable
 * pattern. DF ties each document kind to its table, config keys, columns and next-number query.
 * getNextNum binds that query to the start of the school year, so numbering restarts each
 * September.
 */
package org.dorbeza.feelingbetter.model;

import static org.dorbeza.feelingbetter.io.Config.getString;
import static org.dorbeza.feelingbetter.io.db.Col.*;
import static org.dorbeza.feelingbetter.io.db.TableView.*;
import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.io.Export;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.ui.Dialogs;

public class DevisFactureHelper {

	/**
	 * First month of the school year, used for the numbering start date.
	 */
	private static final int YEAR_BEGIN_MONTH = Calendar.SEPTEMBER;
	
	/**
	 * Each constant bundles the table, the template and output-path config keys, the id and name
	 * columns, and the next-number query of one document kind.
	 */
	public static enum DF {
		Devis(devis, C.devisTemplate, C.devisPath, id_devis, nom_devis, nextNumDevisS),
		Facture(facture, C.factureTemplate, C.facturePath, id_facture, nom_facture, nextNumFactureS);

		public final TableView t;
		public final C template;
		public final C path;
		public final Col id;
		public final Col nom;
		public final String nextNumQ;
		
		private DF(TableView t, C template, C path, Col id, Col nom, String nextNumQuery) {
			this.t = t;
			this.template = template;
			this.path = path;
			this.id = id;
			this.nom = nom;
			this.nextNumQ = nextNumQuery;
		}
		
		private Object[] detailQ;
		
		/**
		 * Returns the detail query as fragments, strings mixed with column and table objects,
		 * built on first call and cached per constant. It selects the row whose id equals the
		 * single parameter. The client is the company when not null, else the person's name. The
		 * type code is the last character of the document name. The product names of linked
		 * purchases are joined with ", ".
		 */
		public Object[] getDetailQuery() {
			if (this.detailQ == null) this.detailQ = Arrays.asList(
					"SELECT *"
					
					,",IFNULL(o.",Col.entreprise,", p.",Col.nom,") AS ",Col._client
					,",SUBSTRING(",nom,",-1) AS ",Col._regen_type
					
					,",( SELECT GROUP_CONCAT(",Col.nom_produit," SEPARATOR ', ') FROM ",achat.as()
							,"    LEFT JOIN ",produit_desc," USING (",Col.id_produit,")"
							,"    WHERE h.",id," = tbl.",id," ) AS ",Col.nom_produit
					
					," FROM ",t," AS tbl"
					," INNER JOIN ",personne.as()," USING (",Col.id_personne,")"
					," LEFT JOIN ",locataire.as()," USING (",Col.id_personne,")"
					
					," WHERE tbl.",id," = ?"
			).toArray();
			return detailQ;
		}
	}
	
	/**
	 * Maps the one-letter type code to its label; because getType uses valueOf, any code not
	 * listed here throws IllegalArgumentException.
	 */
	private static enum DFType {
		L("Location"),
		C("Carte"),
		S("Stage"),
		F("Forfait"),
		B("Boutique");
		public final String userFriendly;
		private DFType(String userFriendly) {
			this.userFriendly = userFriendly;
		}
	}
	private static String[] types = new String[] { "L", "C", "S", "F", "B" };
	public static String[] getTypes() { return types; }

	private static final Calendar NUM_BEGIN_DATE;
	static {
		NUM_BEGIN_DATE = Calendar.getInstance();
		// Set once at class load to the first of September of the running school year, so from
		// January to August that of the previous year.
		NUM_BEGIN_DATE.set(NUM_BEGIN_DATE.get(Calendar.YEAR) - (NUM_BEGIN_DATE.get(Calendar.MONTH) < YEAR_BEGIN_MONTH ? 1 : 0),
				YEAR_BEGIN_MONTH, 1, 0, 0, 0);
	}
	/**
	 * Each query gives MAX+1 over rows created after the bound date; when no row matches, MAX is
	 * NULL, so the result is NULL as well.
	 */
	protected final static String nextNumFactureS;
	protected final static String nextNumDevisS;

	static {
		nextNumFactureS = new StringBuilder()
				.append("SELECT MAX(").append(num_facture).append(")+1")
				.append(" FROM ").append(facture)
				.append(" WHERE ").append(ctime).append(" > ?")
				.toString();
		nextNumDevisS = new StringBuilder()
				.append("SELECT MAX(").append(num_devis).append(")+1")
				.append(" FROM ").append(devis)
				.append(" WHERE ").append(ctime).append(" > ?")
				.toString();
	}
	/**
	 * The select is named "nextNum" plus the constant name, for example "nextNumFacture". Its date
	 * comes from NUM_BEGIN_DATE, which is fixed at class load, so a session that stays open past
	 * the first of September still counts from the earlier start.
	 */
	public static QueryParams.SelectParams getNextNum(DF df) {
		return new QueryParams.SelectParams(new Datasource.SimpleSelect("nextNum"+df, df.nextNumQ), NUM_BEGIN_DATE.getTime());
	}
	private static final String INTERNAL_DEVIS_TEMPLATE = "/resources/template-devis.xlsx";
	private static final String INTERNAL_FACTURE_TEMPLATE = "/resources/template-facture.xlsx";
	
	/**
	 * Target cell, as zero-based row and column indexes, and the columns whose values are joined
	 * into it.
	 */
	protected static class Cll {
		public final int rownum;
		public final int cellnum;
		public final Col[] content;
		private Cll(int r, int c, Col... content) {
			this.rownum = r;
			this.cellnum = c;
			this.content = content;
		}
		public static Cll of(int rownum, int cellnum, Col... content) {
			return new Cll(rownum, cellnum, content);
		}
	};

	/**
	 * A fresh ResultSet is moved to its first row, and an empty one is rejected; a ResultSet
	 * already on a row is read at that row. SQL errors on read are logged and give null, so a
	 * missing column behaves like a null value.
	 */
	public static class ColMapRS implements ColMap {
		ResultSet rs;
		public ColMapRS(ResultSet rs) throws SQLException {
			this.rs = rs;
			if (rs.isBeforeFirst())
				if ( ! rs.next()) throw new IllegalArgumentException("No rows in given ResultSet");
		}
		public Object getValue(Col col) {
			return getValue(col, Object.class);
		}
		public <T> T getValue(Col col, Class<T> clazz) {
			try {
				return col.get(rs, clazz);
			} catch (SQLException e) {
				logger.logError("", e);
				return null;
			}
		}
		public String toString() {
			return DatabaseHelper.rsRowToString(rs);
		}
	}
	public static interface ColMap {
		public Object getValue(Col col);
		public <T> T getValue(Col col, Class<T> clazz);
	}

	/**
	 * If the user declines to overwrite the file or to create its folder, the method returns
	 * without saving. IOExceptions are logged and not rethrown; an unknown type code raises
	 * IllegalArgumentException from fillSheetWithValues, which is not caught here.
	 */
	public static void generateDF(DF df, ColMap values) {
		try {
			String defaultTemplate = ( df == DF.Devis ? INTERNAL_DEVIS_TEMPLATE : INTERNAL_FACTURE_TEMPLATE );
			C userTemplate = df.template;
			File templateFile = new File(getString(userTemplate, defaultTemplate));
			InputStream inputStream = templateFile.exists() ? new FileInputStream(templateFile) : DevisFactureHelper.class.getResourceAsStream(defaultTemplate);
			XSSFWorkbook wb = new XSSFWorkbook(inputStream);
			XSSFSheet sheet = wb.getSheetAt(0);
			fillSheetWithValues(df, values, sheet);
			String path = (String) values.getValue(Col.fichier);
			if (path == null) path = defaultPath(df, values);
			File f = new File(path);
			if (f.exists() && !Dialogs.confirmOverwrite(null)) return;
			File dir = f.getParentFile();
			if ( ! dir.exists()) {
				if ( ! Dialogs.confirmDirCreate(null)) return;
				dir.mkdirs();
			}
			Export.saveExcelToFile(wb, f);
		} catch (IOException e) {
			logger.logError("", e);
		}
	}
	
	/**
	 * Placeholders in the configured pattern, or in the default one, are replaced in turn. Slashes
	 * in the document name become dashes so they do not create subfolders: name "D12/3" with the
	 * default pattern gives ".../Devis-D12-3.xlsx". <user>, <type> and <client> only take effect
	 * when a configured pattern contains them.
	 */
	private static String defaultPath(DF df, ColMap values) {
		String path = getString(df.path, "<home>/FeelinBetter/<year>/" + df + "-<num>.xlsx");
		Pair<String, String> home = Pair.of("<home>", System.getProperty("user.home"));
		Pair<String, String> user = Pair.of("<user>", System.getProperty("user.name"));
		Pair<String, String> year = Pair.of("<year>", getYear());
		Pair<String, String> type = Pair.of("<type>", getType(values));
		Pair<String, String> num = Pair.of("<num>", values.getValue(df.nom, String.class).replace("/", "-"));
		Pair<String, String> cli = Pair.of("<client>", values.getValue(_client, String.class));
		for (Pair<String, String> p : Arrays.asList(home, user, year, type, num, cli)) {
			path = path.replace(p.getFirst(), p.getSecond());
		}
		return path;
	}

	/**
	 * A record with no type code gets "_____" in the path, not an exception.
	 */
	private static String getType(ColMap values) {
		String value = values.getValue(_regen_type, String.class);
		return value == null ? "_____" : getType(value);
	}

	private static String getType(String value) {
		return DFType.valueOf(value).userFriendly;
	}

	/**
	 * Going back six months makes January to June count as the second half of the previous school
	 * year. For example, March of year Y+1 minus six months falls in September of year Y, so the
	 * label is "Y_Y+1". In July and August this label already names the new year, while
	 * NUM_BEGIN_DATE still points to the previous September.
	 */
	public static String getYear() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -6);
		int year = c.get(Calendar.YEAR);
		return year +"_"+ (year + 1);
	}
	
	/**
	 * Each target cell gets the text of its columns, each value followed by one space, with null
	 * shown as U+FFFD. Two columns with values A and B thus give "A B ", with a trailing space.
	 * Missing rows or cells are created and a warning is logged.
	 */
	public static void fillSheetWithValues(DF df, ColMap values, XSSFSheet sheet) {
		try {System.out.println(values);} catch (Exception e) { logger.logError("", e); }
		
		Cll[] clls = new Cll[] {
				  Cll.of(8,  2,   _client)
				, Cll.of(9,  2,   nom, prenom)
				, Cll.of(10, 2,   adresse)
				, Cll.of(11, 2,   complement)
				, Cll.of(12, 2,   code_postal,ville)
				, Cll.of(14, 2,   ctime)
				, Cll.of(16, 2,   df.nom)
				, Cll.of(21, 1,   _regen_type)
				, Cll.of(26, 1,   nom_produit)
				, Cll.of(26, 2,   montant)
		};
		for (Cll cll : clls) {
			Row row = sheet.getRow(cll.rownum);
			if (row == null) { logger.logWarning("Non-existent row "+cll.rownum, null); row = sheet.createRow(cll.rownum); }
			Cell cell = row.getCell(cll.cellnum);
			if (cell == null) { logger.logWarning("Non-existent cell "+cll.cellnum, null); cell = row.createCell(cll.cellnum); }
			// The cell type is set to string before the value is written, so it is not kept as a
			// number or date.
			cell.setCellType(CellType.STRING);
			StringBuilder sb = new StringBuilder();
			for (Col col : cll.content) {
				Object value = values.getValue(col);
				// The raw type code is replaced by its label, for example "F" becomes "Forfait".
				if (col == _regen_type && value != null) value = getType(value.toString());
				sb.append(nullStringTo("\uFFFD", value)).append(" ");
			}
			System.out.println(Arrays.toString(cll.content) + "Value : " + sb.toString());
			cell.setCellValue(sb.toString());
		}
	}

	@SuppressWarnings("null")
	private static Object nullStringTo(String nullStr, Object value) {
		return value == null ? nullStr : value.toString();
	}
	
}
