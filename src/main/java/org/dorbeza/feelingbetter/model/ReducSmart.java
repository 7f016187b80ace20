/*
 * Decides, for one discount record, whether it can apply to a product type and whether it must be
 * applied to a given student and product. A regex taken from regex_type is tested against the
 * product's one-character type. The discount's name is compared with six configured names to
 * choose the student rule. The pool factory builds instances either empty or from a ResultSet row.
 */
package org.dorbeza.feelingbetter.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.ProduitDesc;
import org.dorbeza.feelingbetter.model.autogen.Reduction;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class ReducSmart extends Reduction {
	protected static final String DEFAULT_PATTERN = ".*";
	
	/**
	 * Each name comes from Config and falls back to the literal shown; mustBeAppliedTo compares
	 * nom_reduction against these values.
	 */
	protected static final String REDUC_ETUDIANT = Config.getString(C.reducEtudiant, "Étudiant");
	protected static final String REDUC_COUPLE = Config.getString(C.reducCouple, "Couple");
	protected static final String REDUC_FAMILLE = Config.getString(C.reducFamille, "Famille");
	protected static final String REDUC_PARRAINAGE = Config.getString(C.reducParrainage, "Parrainage");
	protected static final String REDUC_COMPET_STAGE = Config.getString(C.reducCompetS, "Compétiteur Stage");
	protected static final String REDUC_COMPET_FORFAIT = Config.getString(C.reducCompetF, "Compétiteur Forfait");

	
	/**
	 * Shared by every instance; with this strength "etudiant" and "ÉTUDIANT" compare equal to
	 * "Étudiant".
	 */
	private static final Collator collator = Collator.getInstance(Locale.getDefault());
	static {
		collator.setStrength(Collator.PRIMARY);		// insensible à la casse et aux accents, seules les lettres "base" sont distinguées
	}
	
	public static final ObjectPool.Factory<ReducSmart> factoryS = new ObjectPool.Factory<ReducSmart>() {
		@Override
		public ReducSmart create(ResultSet rs) throws SQLException {
			// A null ResultSet yields an empty instance; otherwise the row is read with byIndex
			// set to false.
			return(rs==null?new ReducSmart():new ReducSmart(rs, false));
		}
	};
	public static	ObjectPool<ReducSmart> objectPoolS = new ObjectPool<ReducSmart>(factoryS);


	/**
	 * Compiled on the first isApplicableTo call and reused by later calls on this instance.
	 */
	Pattern pType;

	public ReducSmart() {
		super();
	}
	
	public ReducSmart(Integer id_reduction,
			 String nom,
			 BigDecimal val,
			 BigDecimal arrondi,
			 Boolean cumulable,
			 String regex_type,
			 String regex_nom,
			 String categorie_f,
			 java.util.Date ctime) {

		super(id_reduction, nom, val, arrondi, cumulable, regex_type, regex_nom, categorie_f, ctime);
	}

	
	public ReducSmart(ResultSet rs, boolean byIndex) throws SQLException {
		super(rs, byIndex);
	}

	public boolean isApplicableTo(ProduitDesc p) {
		if( p == null )
			return false;

		if( pType == null ) {
			try{
				// A null or empty regex_type becomes ".*", so every product type matches.
				pType = Pattern.compile( regex_type==null||regex_type.length()<=0?DEFAULT_PATTERN:regex_type );
			} catch( PatternSyntaxException e ) {
				// After the dialog, matching falls back to ".*", so a malformed regex makes the
				// discount apply to every type.
				NarrowOptionPane.showMessageDialog(null, 
						new StringBuilder("veuillez ajuster la réduction ").append(nom_reduction)
						.append(" dans l'onglet Avancé,\n")
						.append("Mauvaise colonne type '").append(regex_type).append("'").toString());
				pType = Pattern.compile( DEFAULT_PATTERN );
			}
		}

		// le type du produit est stocké comme un octet représentant un caractère
		String type = new StringBuilder( String.valueOf((char) p.type.byteValue()) ).toString();
		// matches() tests the whole one-character string; for example "[FS]" gives true for 'F'
		// and false for 'X'.
		boolean res = pType.matcher( type ).matches();
		UIHelper.logger.log(new StringBuilder(String.valueOf(regex_type)).append(".isApplicableTo(").append(type).append(")=").append(res).toString());

		return res;
	}

	/**
	 * The first name that compares equal chooses the rule, and an unrecognised name returns false.
	 * The student rule needs an expiry date strictly after now. The competitor rules need type 'F'
	 * or 'S' and competiteur exactly TRUE, so null counts as false. The sponsorship, family and
	 * couple rules need only a non-null sponsor, parent or partner id.
	 */
	public boolean mustBeAppliedTo(Eleve el, ProduitDesc p) {
		if( collator.compare(nom_reduction, REDUC_ETUDIANT) == 0 ) {
			if( el.etudiant != null && el.etudiant.after(new Date()) ) {
				return true;
			}
			else {
				return false;
			}
		} else if( collator.compare(nom_reduction, REDUC_COMPET_FORFAIT) == 0 ) {
			if( p.type.byteValue() == (byte)'F' && Boolean.TRUE.equals(el.competiteur) ) {
				return true;
			}
			else {
				return false;
			}
		} else if( collator.compare(nom_reduction, REDUC_COMPET_STAGE) == 0 ) {
			if( p.type.byteValue() == (byte)'S' && Boolean.TRUE.equals(el.competiteur) ) {
				return true;
			}
			else {
				return false;
			}
		} else if( collator.compare(nom_reduction, REDUC_PARRAINAGE) == 0 ) {
			if( el.id_parrain != null ) {
				return true;
			}
			else {
				return false;
			}
		} else if( collator.compare(nom_reduction, REDUC_FAMILLE) == 0 ) {
			if( el.id_parent != null ) {
				return true;
			}
			else {
				return false;
			}
		} else if( collator.compare(nom_reduction, REDUC_COUPLE) == 0 ) {
			if( el.id_conjoint != null ) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
}
