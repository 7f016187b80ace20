package org.dorbeza.feelingbetter.model;

import java.awt.Component;

import javax.swing.JPanel;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.DatabaseConstants;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.autogen.Cours;
import org.dorbeza.feelingbetter.ui.components.ChoicePanel;
import org.dorbeza.feelingbetter.ui.components.FileSelect;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.specific.DevisFactureNum;
import org.dorbeza.feelingbetter.ui.components.specific.ReducButtonManager;
import org.dorbeza.feelingbetter.ui.components.specific.Search;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;

/**
 * Couple les types SQL avec leurs analogues en Java
 */
public enum DataTypes {
	/** Nb entier (sans décimal) */
	INT("Integer", "getInt"),

	/** Booléen (TRUE ou FALSE) */
	BOOL("Boolean"),

	/** Nb à virgule flottante */
	FLOAT("Double"),

	/** Grand nb à virgule */
	NUMERIC("BigDecimal"),

	/** MySql traite DECIMAL comme NUMERIC */
	DECIMAL("BigDecimal"),

	/**
	 * Une chaîne de caractères de longueur fixe, gardée comme le code de son premier caractère :
	 * elle est lue en chaîne, comme le fait Col.get pour Byte.
	 */
	CHAR("Byte", "getString"),

	/** Une chaîne de caractères de longueur variable */
	VARCHAR("String"),
	/**
	 * Une chaîne de moins de 256 caractères. Peut normalement être stocké dans
	 * un {@link #VARCHAR}(255)
	 */
	TINYTEXT("String"),

	TEXT("String"),

	ENUM("String"),

	SET("String"),

	DATE("Date"),

	TIME("Date", "getTime"),
	/**
	 * De type DATETIME ou TIMESTAMP
	 */
	DATETIME("Date", "getTimestamp"),
	/**
	 * TIMESTAMP(YYYYMMDDHHMMSS) <br />
	 * En limitant la longueur à {@link #TIMESTAMP}.length(), il est possible de
	 * choisir la précision du timestamp (cf table ci dessous) TIMESTAMP =
	 * TIMESTAMP(14) TIMESTAMP(12) = YYMMDDHHMMSS TIMESTAMP(10) = YYMMDDHHMM
	 * TIMESTAMP(8) = YYYYMMDD TIMESTAMP(6) = YYMMDD
	 */
	TIMESTAMP("Date", "getTimestamp"),

	/**
	 * Peut être soit indiqué comme {@link #YEAR}(aaaa dans ce cas) soit avec un
	 * chiffre {@link #YEAR}(1 pour YYYY ; 2 pour la tranche 1970 - 2068)
	 */
	YEAR("Integer", "getInt");

	/** Longueur d'affichage par défaut (en nb de caractères affichables). */
	public static final int DEFAULT_TEXT_LENGTH;
	/** Longueur affichable maximum (en nb de caractères) */
	public static final int MAX_TEXT_LENGTH;

	/**
	 * Le type en java qui correspond à ce type SQL
	 */
	String javaType;

	/** Le nom de la méthode pour accéder à la valeur */
	String accessor;

	static {
		// Read once, when the enum class is initialised; later config changes are not seen. With
		// no config the defaults are 15 and 30.
		DEFAULT_TEXT_LENGTH = Config.getInt(Config.C.fieldDefaultLength, 15);
		MAX_TEXT_LENGTH = Config.getInt(Config.C.fieldMaxLength, 30);
	}

	/**
	 * Ces valeurs sont volontainement en <b>private</b> car l'objet créé ne
	 * correspond à rien
	 */
	private DataTypes(String java) {
		// Builds the accessor from the Java type, e.g. "String" gives "getString". INT and YEAR
		// pass "getInt" explicitly, since this rule would give "getInteger", and CHAR, TIME,
		// DATETIME and TIMESTAMP pass theirs, since getByte and getDate would lose their value.
		this(java, "get" + java);
	}

	/**
	 * Ces valeurs sont volontainement en <b>private</b> car l'objet créé ne
	 * correspond à rien
	 * 
	 * @param javaType
	 *            le type en java qui correspond à ce type sql
	 * @param accessor
	 *            la méthode à utiliser pour y accéder
	 */
	private DataTypes(String javaType, String accessor) {
		this.javaType = javaType;
		this.accessor = accessor;
	}

	/**
	 * 
	 * @return le type en java qui correspond à ce type sql
	 */
	public String getJavaType() {
		return this.javaType;
	}

	/**
	 * 
	 * @return la méthode à utiliser pour accéder à la valeur
	 */
	public String getAccessor() {
		return this.accessor;
	}

	/**
	 * The Dummy parameter only keeps this varargs overload apart from the explicit ones; its value
	 * is ignored.
	 */
	public ComponentFactory.NVM<?> getDefaultComponent(Dummy dummy, Object... foo) {
		return getDefaultComponent(this, dummy, foo);
	}

	public ComponentFactory.NVM<?> getDefaultComponent(Boolean canBeNull, Integer length, final TableView table,
			final Col column, Datasource.Select q, Component parent) {
		// Only a SelectParams is given and the raw Query is null, so an ENUM column gets the
		// SelectParams combo box.
		return getDefaultComponent(this, canBeNull, length, table, column, new QueryParams.SelectParams(q), null,
				parent);
	}

	public ComponentFactory.NVM<?> getDefaultComponent(Boolean canBeNull, Integer length, final TableView table,
			final Col column, Query q, Component parent) {
		// The same Query is passed both wrapped and raw, so an ENUM column uses the Query-based
		// combo box.
		return getDefaultComponent(this, canBeNull, length, table, column, new QueryParams.SelectParams(q), q,
				parent);
	}

	public static final class Dummy {
	};

	/**
	 * Renvoie le component qu'il est bien de créer pour saisir la donnée voulue
	 * 
	 * @param type
	 *            le type de la donnée
	 * @param dummy
	 *            pour créer une surcharge - n'est pas pris en compte
	 * @param foo
	 *            ne pas renseigner, accès réservé à d'autres méthodes !
	 * @return le component de saisie, ou null si aucun ne convient
	 */
	private static ComponentFactory.NVM<?> getDefaultComponent(final DataTypes type, Dummy dummy, Object... foo) {
		int length = DEFAULT_TEXT_LENGTH;
		Boolean canBeNull = null;
		TableView table = null;
		Col column = null;
		QueryParams.SelectParams q = null;
		Query qq = null;
		Component parent = null;

		// Arguments are matched by runtime type, in any order. A later argument of the same type
		// overwrites an earlier one.
		for (Object obj : foo) {
			if (obj instanceof Integer) {
				length = (Integer) obj;
			}
			if (obj instanceof Boolean) {
				canBeNull = (Boolean) obj;
			}
			if (obj instanceof TableView) {
				table = (TableView) obj;
			}
			if (obj instanceof Col) {
				column = (Col) obj;
			}
			if (obj instanceof Datasource.Select) {
				q = new QueryParams.SelectParams((Datasource.Select) obj);
			}
			if (obj instanceof QueryParams.SelectParams) {
				q = (QueryParams.SelectParams) obj;
			}
			if (obj instanceof Query) {
				qq = (Query) obj;
			}
			if (obj instanceof Component) {
				parent = (Component) obj;
			}
		}
		return getDefaultComponent(type, canBeNull, length, table, column, q, qq, parent);
	}

	private static ComponentFactory.NVM<?> getDefaultComponent(final DataTypes type, Boolean canBeNull, Integer length,
	                                                          final TableView table, final Col column, final QueryParams.SelectParams q, final Query qq, Component parent) {
		// TINYTEXT and TEXT ignore the given length, but the clamp below still applies. For
		// example, TEXT gives 65535, which becomes 30 with the default config.
		Integer l = length;
		if (type == TINYTEXT) {
			l = DatabaseConstants.TINYTEXT_LENGTH;
		}
		if (type == TEXT) {
			l = DatabaseConstants.TEXT_LENGTH;
		}
		// Valeur par défaut
		if (l == null) {
			l = DataTypes.DEFAULT_TEXT_LENGTH;
		}
		if (l > DataTypes.MAX_TEXT_LENGTH) {
			l = DataTypes.MAX_TEXT_LENGTH;
		}

		// Column-specific components take precedence over the type switch below. Column must not
		// be null, because switching on a null enum throws NullPointerException.
		switch (column) {
			case reductions:
				return new ReducButtonManager(new JPanel());
			case nom_devis:
				return new DevisFactureNum(DevisFactureHelper.DF.Devis);
			case nom_facture:
				return new DevisFactureNum(DevisFactureHelper.DF.Facture);
			case num_facture:
			case num_devis:
				return new ComponentFactory.SimpleNVMC<>();
			case etudiant:
				return ComponentFactory.getYearPicker();
			case id_conjoint:
			case id_parrain:
			case id_parent:
				return new Search.EleveSearch();
			case id_personne:
				// eleve ou adulte
				switch (table) {
					case eleve:
						return new Search.EleveSearch();
					case locataire:
						return new Search.LocataireSearch();
					default:
						return new Search.PersonneSearch();
				}
			case acheteur:
				return new Search.AcheteurSearch();
			case prix:
			case montant:
				return ComponentFactory.getAmountField(l);
			case categorie_f:
				return new ChoicePanel(Query.categorieS, true, true);
			case photo_path:
				return new FileSelect(FileSelect.Filter.IMG);
			case fichier:
				return new org.dorbeza.feelingbetter.ui.components.FileSelect(null);
			case val:
				return ComponentFactory.getPercentField(l);
			case numero:
				if (table == TableView.paiement) {
					return ComponentFactory.getChequeField(l);
				}
				// "numero" outside the paiement table falls through to the component chosen by
				// type.
				break;
			case id_produit:
				return new QueryComboBox(new QueryParams.SelectParams(Query.produitsValides), TableView.produit_desc,
						canBeNull == null ? true : canBeNull.booleanValue(), 0, 2, 3, 4);
			case jours:
				return new ChoicePanel(
						Column.fromCol(Col.jours, Cours.columns)
								.getValues().iterator(),
						false, false, true);
			case commentaire:
				return ComponentFactory.getCommentField(l);
		}

		switch (type) {
			case CHAR:
			case TEXT:
			case TINYTEXT:
			case VARCHAR:
				return ComponentFactory.getTextField(l);
			case INT:
				return ComponentFactory.getIntField(l);
			case BOOL:
				return ComponentFactory.getCheckBox();
			case DATE:
				return ComponentFactory.getDatePicker();
			case DATETIME:
			case TIMESTAMP:
				return new ComponentFactory.VJLabelDate();
			case SET:
				return new ChoicePanel(new QueryParams.SelectParams(q, column), false, false);
			case ENUM:
				if (qq != null) {
					// Unlike id_produit, ENUM needs a non-null canBeNull, since unboxing null
					// throws.
					return new QueryComboBox(canBeNull.booleanValue(), qq);
				}
				return new QueryComboBox(canBeNull.booleanValue(), q);
			case FLOAT:
			case NUMERIC:
				return ComponentFactory.getDecimalField(l);
			case TIME:
				return ComponentFactory.getTimePicker();
			// Uses a fixed width of 5 whatever the computed length.
			case YEAR:
				// prévu pour notre besoin : dans une sélection d'années passées, on ne saisi pas de siècle !
				return ComponentFactory.getIntField(5);
		}
		// Reached for types that have no case in the switch above, such as DECIMAL.
		return null;
	}
}
