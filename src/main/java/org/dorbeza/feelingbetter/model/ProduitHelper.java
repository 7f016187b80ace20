/*
 * Maps one-letter product type codes to a French label, a TableView.MFCV value and a flag marking
 * forfaits and cards. The enum combines these into button text through TableView.MascFem_ConsVoy.
 * The deprecated static methods work on strings instead of the enum and keep their own label
 * tables and wording.
 */
package org.dorbeza.feelingbetter.model;

import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class ProduitHelper 
{
	public static enum ProduitType{

		  I("Inscription", TableView.MFCV.FV, false),
		  
		  M("Monitorat", TableView.MFCV.MC, false),
		  P("Professorat", TableView.MFCV.MC, false),
		  
		  F("Forfait", TableView.MFCV.MC, true),
		  C("Carte de cours", TableView.MFCV.FC, true),
		  S("Carte de stage", TableView.MFCV.FC, true);
		  
		  private final String userFriendly; 
		  private TableView.MFCV mfcv;
		  private boolean isForfaitOuCarteOuStage;
		  
		  ProduitType(String userFriendly, TableView.MFCV mfcv, boolean isFCS) {
			  this.userFriendly = userFriendly;
			  this.mfcv = mfcv;
			  this.isForfaitOuCarteOuStage = isFCS;
		  }
		  
		  public String getUserFriendly() { return this.userFriendly; }
		  public boolean isForfaitOuCarteOuStage() { return this.isForfaitOuCarteOuStage; }
		  public String getButtonText(boolean select) {
			  // Joins the MFCV value's string form, the lowercased label and, when select is true,
			  // " sélectionné" with a final "e" if isF() holds. LE or UN then rewrites that
			  // string.
			  String s = mfcv + this.userFriendly.toLowerCase() + (select ? " sélectionné" + (mfcv.isF() ? "e" : "") : "");
			  TableView.MascFem_ConsVoy mf_cv = select ? TableView.MascFem_ConsVoy.LE : TableView.MascFem_ConsVoy.UN;
			  return mf_cv.replace(s);
		  }
		  
		  
	}
	
	
	@Deprecated
	public static final String[] types = {"Inscription","Monitorat","Professorat","Forfait",
		"Carte de cours","Carte de Stage"};
	@Deprecated
	public static String[] getTypes(){return types;}
	@Deprecated
	public static String userFriendlyType(String type)
	{
		// Only the first character counts, so "F" and "Forfait" both give "Forfait". An empty
		// string throws StringIndexOutOfBoundsException.
		switch(type.charAt(0)){
			case 'I': return "Inscription";
			case 'M': return "Monitorat";
			case 'P': return "Professorat";
			case 'F': return "Forfait";
			case 'C': return "Carte de cours";
			case 'S': return "Carte de stage";
			default: return "?";
		}
	}
	
	@Deprecated
	public static ProduitType type(String userFriendlyType) {
		// Labels must match exactly, and any other string gives null. A null argument throws
		// NullPointerException from the string switch.
		switch(userFriendlyType) {
		case "Inscription": return ProduitType.I;
		case "Monitorat": return ProduitType.M;
		case "Professorat": return ProduitType.P;
		case "Forfait": return ProduitType.F;
		case "Carte de cours": return ProduitType.C;
		case "Carte de stage": return ProduitType.S;
		default: return null;
		}
	}
	
	@Deprecated
	public static boolean isForfaitOuCarteOuStage(String type)
	{
		// Null or empty input is false. After that, only a leading F or C returns true, so "S"
		// gives false here.
		if(type == null || type.length() == 0) return false;
		if (type.startsWith("F") || type.startsWith("C"))
			return true;
		else return false;
	}
	@Deprecated
	public static String getButtonText(String t, boolean select){
		String un, sel; switch(t.charAt(0)){
		case 'F':
			un = "un forfait";
			sel = "le forfait sélectionné";
			break;
		case 'M':
		case 'P':
		case 'I':
			un = "une inscription";
			sel = "l'inscription sélectionnée";
			break;
		case 'C':
			un = "une carte de cours";
			sel = "la carte de cours sélectionnée";
			break;
		default:
			UIHelper.logger.logWarning("Internal: unknown type "+t, null);
			return null;
		} return select ? sel : un;
	}
}
