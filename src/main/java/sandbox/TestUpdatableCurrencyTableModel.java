/*
 * Implements the update hook by printing the row number and the values in columns 1 to 3.
 */
package sandbox;

class TestUpdatableCurrencyTableModel extends UpdatableCurrencyTableModel {

    @Override
    public void updateTable(Object value, int row, int column) {
        System.out.println("Update for row " + row + " required.");
        System.out.println("Values are " + getValueAt(row, 1) + ", " + getValueAt(row, 2) + "; diff is " + getValueAt(row, 3));
    }
}
