/*
 * Table model over a fixed list of four currencies, each with two rates starting at 1.0. Columns 1
 * and 2 are editable, and column 3 is computed on every read, so it follows each edit.
 */
package sandbox;

import javax.swing.table.AbstractTableModel;

/**
 * Currencies with two editable rates and their difference: column 0 the currency, 1 and 2 the
 * rates, 3 the second rate less the first.
 */
@SuppressWarnings("serial")
class EditableCurrencyTableModel extends AbstractTableModel {

	private static final String[] COLUMNS = { "Devise", "Ancien taux", "Nouveau taux", "Différence" };

	private final String[] currencies = { "EUR", "USD", "GBP", "CHF" };
	/**
	 * One pair of rates per currency: index 0 holds column 1, index 1 holds column 2.
	 */
	private final Double[][] rates = new Double[currencies.length][2];

	public EditableCurrencyTableModel() {
		for (Double[] r : rates) {
			r[0] = 1.0;
			r[1] = 1.0;
		}
	}

	@Override
	public int getRowCount() {
		return currencies.length;
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == 0 ? String.class : Double.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1 || column == 2;
	}

	@Override
	public Object getValueAt(int row, int column) {
		switch (column) {
		case 0:
			return currencies[row];
		case 3:
			// For example, rates 1.0 and 1.5 show 0.5.
			return rates[row][1] - rates[row][0];
		default:
			// Columns 1 and 2 map to rate indexes 0 and 1 by subtracting one.
			return rates[row][column - 1];
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Only reached for columns 1 and 2, the editable ones, and any Number is accepted. Firing
		// the row update makes the table redraw column 3 as well.
		rates[row][column - 1] = ((Number) value).doubleValue();
		fireTableRowsUpdated(row, row);
	}
}
