/*
 * Shows a person's purchase total, payment total and balance as caption and value pairs. It
 * listens to the person, payment, purchase and rental tables, and any change event reloads the
 * current person by id through the person detail query. The result is turned into a Personne
 * through its factory and passed to the base class select. createUI builds the labels and records
 * each value label in dataMap, keyed by its column; updateFieldsFromValue copies the current
 * values into them.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.components.AbstractDBDisplay;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class BalanceBox extends AbstractDBDisplay<Personne> implements
		QueryConsumer.SelectConsumer {

	/**
	 * This order sets the left-to-right order of the label pairs.
	 */
	private static final List<Col> DISPLAYED = Arrays.asList(
			Col.db_tot_achat, Col.db_tot_paiement, Col.db_balance);
	
	protected HashMap<Col, JLabel> dataMap = new HashMap<Col, JLabel>();


	@Deprecated
	public BalanceBox() {
		super(2, new TableView[0]);
	}

	public BalanceBox(String name) {
		// Pour observer tous les changements on observe en fait tous les objets
		// en dessous de stock, donc personne, paiement, achat, location
		super(2, new TableView[] { TableView.personne, TableView.paiement,
				TableView.achat, TableView.location });
		setName(name);
	}

	// ACTUALISATION ET LAYOUT //
	@Override
	protected void updateFieldsFromValue() {
		for (Col col : dataMap.keySet()) {
			Object o = value.get(col);
			// A null column value shows as an empty label.
			dataMap.get(col).setText(o == null ? "" : o.toString());				
		}
	}

	@Override
	protected void createUI() {
		super.setBorder(new TitledBorder("Données principales"));
		for (Col col : DISPLAYED) {
			JLabel lbl = new JLabel();
			dataMap.put(col, lbl);
			super.add(new JLabel(col.getUserFriendly() + " :   "));
			super.add(lbl);
			super.add(Box.createHorizontalStrut(20));
		}
	}
	
	//SYNCHRO BDD/AFFICHAGE //
	/**
	 * Listener to table update so that we never have to call it manually
	 */
	@Override
	public void tableChanged(TableView.QueryTableEvent e) {
		// Events are ignored until the base class marks the display initialized.
		if(!initialized)
			return;
		select(value.id_personne);
	}
	
	/**
	 * Reloads the given person from the database
	 * @param idPersonne
	 */
	public void select(Integer idPersonne) {
		// Asynchronous: the row arrives in consume below.
		new QueryParams.SelectParams(TableView.personne.getDetailQ(), idPersonne)
				.submit(this);
	}

	@Override
	public boolean consume(QueryParams<ResultSet> submitted,
			ResultSet result, Exception exc) throws SQLException {
		if (exc != null)
			return false;
		// Rewinds the cursor so next() reads the first row even if the set was already advanced.
		// With no row, the factory receives null.
		result.beforeFirst();
		select(Personne.factory.create(result.next() ? result : null));
		return true;
	}

	@Override
	public void select(Personne newValue) {
		UIHelper.logger.log("In %sBalanceBox selecting personne object %d",getName(),newValue.id_personne);
		super.select(newValue);
	}

}
