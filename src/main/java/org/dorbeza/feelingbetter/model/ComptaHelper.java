/*
 * Recomputes every person's balance as their payments minus their purchases and rentals, and runs
 * the update in the background. The statement is built on the first call and kept in a static
 * field for later calls.
 */
package org.dorbeza.feelingbetter.model;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;

public class ComptaHelper {
	public static Datasource.SimpleUpdate updateBalanceForEveryone;
	public static Datasource.SimpleInsert achats;
	public static Datasource.SimpleInsert paiements;
	public static Datasource.SimpleInsert cours;
	public static Datasource.SimpleInsert presences;

	public static void updateBalanceForEveryone() {
		// Example: payments of 100, a purchase of 30 and a rental of 20 give a balance of 50; a
		// person with no row in any of the three tables is not matched by the join and keeps the
		// old balance.
		if (updateBalanceForEveryone == null)
			updateBalanceForEveryone = new Datasource.SimpleUpdate("updateBalanceForEveryone"
					, " UPDATE " + TableView.personne + " persU, ("
					+ "   SELECT persB, SUM(montant) AS new_bal FROM ("
					+ "    ( SELECT " + Col.id_personne + "   AS 'persB',  montant AS 'montant' from paiement )"
					+ "    UNION ALL"
					+ "    ( SELECT " + Col.id_personne + "   AS 'persB', -montant AS 'montant' from achat )"
					+ "    UNION ALL"
					+ "    ( SELECT " + Col.id_personne + "   AS 'persB', -montant AS 'montant' from location )"
					+ "   ) tmp GROUP BY persB"
					+ " ) bt SET persU." + Col.db_balance + " = bt.new_bal WHERE persU." + Col.id_personne + " = bt.persB"
					);
		// The person table is told, so what shows balances reloads them.
		new QueryParams.NonSelectParams(updateBalanceForEveryone).submit(TableView.personne);
	}
}
