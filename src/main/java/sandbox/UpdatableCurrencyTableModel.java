/*
 * Adds one trailing column after the parent's columns: its cells read "Update", have an empty
 * header and are editable, and writing one calls the abstract updateTable hook; other columns go
 * to the parent.
 */
package sandbox;

abstract class UpdatableCurrencyTableModel extends EditableCurrencyTableModel {

    /**
     * Fixed index; because getColumnCount adds one, this is the last column only when the parent
     * has four columns.
     */
    protected static final int BUTTON_COLUMN = 4;

    @Override
    public int getColumnCount() {
        return super.getColumnCount()+1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == BUTTON_COLUMN) {
            return "Update";
        } else {
            return super.getValueAt(row, column);
        }
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if (column == BUTTON_COLUMN) {
            return String.class;
        } else {
            return super.getColumnClass(column);
        }
    }

    @Override
    public String getColumnName(int column) {
        if (column == BUTTON_COLUMN) {
            return "";
        } else {
            return super.getColumnName(column);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        if (column == BUTTON_COLUMN) {
            return true;
        } else {
            return super.isCellEditable(row, column);
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column == BUTTON_COLUMN) {
            // The written value is only handed to the hook, and nothing is stored for this column.
            updateTable(value, row, column);
        } else {
            super.setValueAt(value, row, column);
        }
    }

    protected abstract void updateTable(Object value, int row, int column);
}
