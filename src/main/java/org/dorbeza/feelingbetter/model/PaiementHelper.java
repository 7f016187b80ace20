package org.dorbeza.feelingbetter.model;

import org.dorbeza.feelingbetter.model.autogen.Personne;

public class PaiementHelper 
{
	/**
	 * The id goes last, in parentheses. For example, nom Dupont, prenom Jean and id 42 give
	 * "Paiement débité pour Dupont Jean (N°42)".
	 */
	public static final String DECOMPTE_COMMENT_FORMAT = "Paiement débité pour %s (N°%d)";
	/**
	 * Group 1 captures that trailing id ("42" above), so this pattern must stay in step with the
	 * format.
	 */
	public static final String DECOMPTE_COMMENT_REGEXP = ".*\\(N°([0-9]*)\\)";
	/**
	 * makes use of locals iduser set by (...) @iduser := <personne id>; matches a comment ending
	 * as the format ends it, "(N°42)" for 42, so neither "42)" nor "(N°142)".
	 */
	public static final String DECOMPTE_COMMENT_MATCHES = "m.commentaire LIKE CONCAT('%(N°', @iduser := ?, ')')";
	
	public static String decompteComment(Personne p) { return String.format(DECOMPTE_COMMENT_FORMAT, PersonneHelper.getName(p), p.id_personne); }

}
