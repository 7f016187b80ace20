/*
 * Builds the SQL that lists, for one course session, the products and a person's purchases that
 * could pay for it. The common query joins product and package descriptions, left-joins purchases,
 * and cross-joins the given course with its category and discipline. It keeps products whose
 * validity covers the session instant and flags each row as matches, hasRoom, bought and
 * is_forfait. The lenient and strict queries wrap that query as a derived table. Both are built
 * once as Datasource.SimpleSelect, with parameters bound in order: id_cours, instant, id_personne.
 */
package org.dorbeza.feelingbetter.model;

import org.dorbeza.feelingbetter.io.db.transport.Datasource;

public class PresenceHelper 
{
	/**
	 * REGEXP yields 1, 0 or NULL, and <=> 0 then gives 0, 1 or 0. IS FALSE therefore accepts a
	 * match and also a NULL regex or name. Only an explicit non-match is rejected.
	 */
	private final static String coursMatches = " ( g.nom_categorie REGEXP k.regex_categorie <=> 0 ) IS FALSE"
												+ " AND ( y.nom_discipline REGEXP k.regex_discipline <=> 0 ) IS FALSE";
	private final static String packageStillHasRoom = " ( (d.type = 'C' AND "
											// cards: total number of uses below the limit
											+ "(\t\tSELECT COUNT(*) FROM presence other"
											+ "\t\tWHERE other.id_achat = h.id_achat ) < k.nb_cours )"
											+ "\tOR (d.type = 'F' AND "
											// forfaits: number of uses in the same week below the limit
											+ "(\t\tSELECT COUNT(*) FROM presence othr"
											+ "\t\tWHERE othr.id_achat = h.id_achat"
											+ "\t\tAND YEARWEEK(othr.instance) = YEARWEEK(@instance) ) < k.nb_cours ) )";
	/**
	 * Variant that selects h.* and keeps a product only if its start is strictly before the
	 * instant and its end strictly after it. It orders rows the same way as the common query.
	 */
	private final static String sForfaitForCoursInstanceCommonOld = 
			"SELECT " + " d.nom_produit, d.type, d.prix, "
					+ " k.regex_categorie, k.regex_discipline, k.nb_cours, h.*,"
					// must match category & discipline
					+ coursMatches + " AS 'matches',"
					// item has room left
					+ packageStillHasRoom + " AS 'hasRoom'," + "NOT (h.id_achat <=> NULL) AS 'bought'," +

					"d.type = 'F' AS 'is_forfait' FROM produit_desc d " + "INNER JOIN package_desc k USING (id_produit) "
					+ "LEFT  JOIN achat h USING (id_produit) " + "CROSS JOIN cours c ON (c.id_cours = ?) "
					+ "INNER JOIN categorie g USING (id_categorie) " + "INNER JOIN discipline y USING (id_discipline) "
					+ "WHERE d.debut < (@instance := ?)" // part1
					+ " AND d.fin > @instance AND (h.id_personne <=> NULL OR h.id_personne = ?) AND " // part 2 and 3
					+ "( ( d.type = 'C' AND (   SELECT COUNT(*) FROM presence other   WHERE other.id_achat = h.id_achat ) < k.nb_cours )"
					+ " OR ( d.type = 'F' AND (   SELECT COUNT(*) FROM presence othr   WHERE othr.id_achat = h.id_achat"
					+ "   AND YEARWEEK(othr.instance) = YEARWEEK(@instance) ) < k.nb_cours ) )"
					+ " ORDER BY   matches AND bought AND is_forfait DESC,   matches AND bought DESC,   matches DESC,"
					+ "   bought AND is_forfait DESC,   bought DESC";
	/** Input { item: id_cours }, { dateTimeInput: @instance }, { item: id_personne} */
	private final static String sForfaitForCoursInstanceCommon = 
			"SELECT " + " d.id_produit, d.nom_produit, d.type, d.prix, "
					+ " k.regex_categorie, k.regex_discipline, k.nb_cours,"
					+ "h.id_achat ,h.id_personne ,h.reductions ,h.montant ,h.debut ,h.fin ,h.commentaire,"
					+ "h.id_devis ,h.id_facture ,h.ctime,"
					// must match category & discipline
					+ coursMatches + " AS 'matches',"
					// item has room left
					+ packageStillHasRoom + " AS 'hasRoom'," + "NOT (h.id_achat <=> NULL) AS 'bought'," +

					"d.type = 'F' AS 'is_forfait' FROM produit_desc d " + "INNER JOIN package_desc k USING (id_produit) "
					+ "LEFT  JOIN achat h USING (id_produit) " + "CROSS JOIN cours c ON (c.id_cours = ?) "
					+ "INNER JOIN categorie g USING (id_categorie) " + "INNER JOIN discipline y USING (id_discipline) "
					+ "WHERE (@instance := ?) BETWEEN d.debut AND d.fin"
					+ " AND (h.id_personne <=> NULL OR h.id_personne = ?) AND "
					+ "( ( d.type = 'C' AND (   SELECT COUNT(*) FROM presence other   WHERE other.id_achat = h.id_achat ) < k.nb_cours )"
					+ " OR ( d.type = 'F' AND (   SELECT COUNT(*) FROM presence othr   WHERE othr.id_achat = h.id_achat"
					+ "   AND YEARWEEK(othr.instance) = YEARWEEK(@instance) ) < k.nb_cours ) )"
					// matching bought forfaits first, then other matching purchases,
					// then matching packages, then other purchases
					+ " ORDER BY   matches AND bought AND is_forfait DESC,   matches AND bought DESC,   matches DESC,"
					+ "   bought AND is_forfait DESC,   bought DESC";
	
	/**
	 * Applies no filter of its own, so unbought packages and non-matching or full rows appear too,
	 * under the labels 'Acheté', 'Correspond' and 'Restant'.
	 */
	private final static String sForfaitForCoursInstanceLenient = "SELECT" +
			" id_achat, id_produit, nom_produit, type, bought AS 'Acheté',"
			+ " matches 'Correspond',"
			+ " hasRoom AS 'Restant'"
			+ " FROM ( " +
					// common subquery
					sForfaitForCoursInstanceCommon + " ) t";

	
	/**
	 * Keeps only rows that are bought, match the course and have room. Ascending is_forfait puts
	 * cards (0) before forfaits (1).
	 */
	private final static String sForfaitForCoursInstanceStrict =
			"SELECT * FROM ( " + 
					// common subquery
					sForfaitForCoursInstanceCommon + " ) t"
					+ " WHERE bought = 1 AND matches = 1 AND hasRoom"
					+ " ORDER BY is_forfait";

	
	/**
	 * Each query's placeholders come from the wrapped common query, so callers pass id_cours, the
	 * instant and id_personne in that order.
	 */
	public final static Datasource.Select forfaitForCoursInstanceStrict;
	public final static Datasource.Select forfaitForCoursPresenceLenient;
	static {
			forfaitForCoursInstanceStrict = new Datasource.SimpleSelect(
					"forfaitForCoursInstanceStrict", sForfaitForCoursInstanceStrict);
			forfaitForCoursPresenceLenient = new Datasource.SimpleSelect(
					"forfaitForCoursInstanceLenient", sForfaitForCoursInstanceLenient);
	}
}
