/*
 * Shows the rows of a QueryTableModel in a Swing table and hides, renames and reorders its
 * columns. Each time the model reports a new structure, tableChanged calls structureChanged, which
 * resets column widths and the filtered flag and filters again. With colsToDisplay, the listed
 * columns are moved to the front and every other column is hidden. Without it, filterId hides
 * primary, unresolved and duplicate columns and gives the rest user-friendly headings. Hidden
 * columns become non-editable, and the first one hidden becomes the model's id column if it has
 * none yet. headerPanel wraps the table with action buttons, and the nested renderers mark
 * insert-row cells that still need a value.
 */
package org.dorbeza.feelingbetter.ui.components;

import com.toedter.calendar.JDateChooserCellEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Export;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class QueryTable extends JTable
        implements ComponentFactory.InitialUpdate
{
    /**
     * Default for dynamicHeight. While it is false, the viewport keeps the scrollable height
     * JTable proposes instead of shrinking to fit the rows.
     */
    protected static final boolean DYNAMIC_JTABLE_HEIGHT = false;
    /**
     * Cached result of headerPanel. It is reused while the three button flags below match the next
     * request.
     */
    private JComponent headerAndButtons = null;
    /**
     * filter switches column filtering on or off. filtered records that the current column
     * structure has already been filtered, so filter() runs only once per structure change.
     */
    private boolean filter = true;
    private boolean filtered = false;
    private boolean hasInsertButton, hasDeleteButton, hasUpdateButton;
    private boolean dynamicHeight = DYNAMIC_JTABLE_HEIGHT;
	/**
	 * Ordered list of columns to show. When it is non-null, filterAndOrderCols is used instead of
	 * filterId.
	 */
	protected List<Col> colsToDisplay = null;
	/**
	 * Column metadata that filterId uses to resolve header names. When it is null, only a column
	 * headed "id" is hidden.
	 */
	protected List<Column> columns = null;
	protected final static Color CELL_NOT_FILLED_BACKGROUND = Color.ORANGE;

	/**
	 * Width reapplied to every view column on each structure change, so any widths set earlier are
	 * lost.
	 */
	protected final static int PREFERRED_COLUMN_WIDTH = 100;

	public QueryTable(List<Column> columns, List<Col> colsToDisplay,
			TableView table) {
		// The query is found by name, as the table's name followed by "S"; a table named X uses
		// the query XS.
		this(new TableView[] { table }, columns, colsToDisplay, Query
				.valueOf(table.name() + "S"));
	}

	public QueryTable(List<Column> columns, List<Col> colsToDisplay, Query q,
			Object... params) {
		// The query's related tables become the tables this view affects.
		this(q.getRelated(), columns, colsToDisplay, q, params);
	}

	public QueryTable(TableView[] affected, List<Column> columns,
			List<Col> colsToDisplay, Datasource.Select q, Object... params) {
		this(columns, colsToDisplay, new QueryTableModel(affected, q, params));
	}

	public QueryTable(QueryTableModel model) {
		// Both lists are null, so filtering falls back to filterId and hides only a column headed
		// "id".
		this(null, null, model);
	}
	/**
	 * @param columns
	 *            Pass null to disable column filtering
	 * @param colsToDisplay
	 *            Pass null to disable column ordering. Not quite useful without
	 *            col names
	 * @param model
	 */
	public QueryTable(List<Column> columns, List<Col> colsToDisplay, QueryTableModel model) {
		// JTable's constructor already reports a HEADER_ROW change, so tableChanged runs before
		// this class's field initialisers. filter is still false at that point, so columns are
		// only filtered on a later structure change, once columns and colsToDisplay below are set.
		super(model);
		super.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		super.setRowHeight(Config.getInt(Config.C.tableRowHeight, 22));
		super.setAutoCreateRowSorter(true);
		overrideDefaultRenderers();// register our own renderers
		// java.util.Date cells are edited with a date chooser. No editor is registered for
		// java.sql.Date here.
		super.setDefaultEditor(Date.class, new JDateChooserCellEditor());
		setName();
		this.columns = columns;
        this.colsToDisplay = colsToDisplay;
	}

	@Override
	public QueryTableModel getModel() {
		return (QueryTableModel) super.getModel();
	}

	public TableView getMainTable() {
		return getModel().getMainTable();
	}
    /**
     * Get selected object. If not applicable, null is
     * returned.
     */

    public <E extends AutoGenIF> E getSelectedObject(ObjectPool.Factory<E> f) {
        // The model row is range-checked because a stale selection can point past the end of a
        // reloaded model.
        int row = UIHelper.getSelectedModelRow(this);
        return (row >= 0 && row < getModel().getRowCount()) ? getModel().getObjectAt(row, f): null;
    }

    @Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle,
			boolean extend) {
		super.changeSelection(rowIndex, columnIndex, toggle, extend);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		// The width is capped at the table's preferred width. When dynamicHeight is set, the
		// height becomes the rows' height plus a 30-pixel margin, still capped at the scrollable
		// height.
		Dimension scrollSize = super.getPreferredScrollableViewportSize();
		Dimension prefSize = getPreferredSize();
		
        return new Dimension(
          Math.min(prefSize.width, scrollSize.width),
                dynamicHeight ? Math.min(prefSize.height + 30, scrollSize.height): scrollSize.height);
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// A HEADER_ROW event means the columns may have changed, so they are re-filtered. Row-only
		// events leave the existing filtering as it is.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			structureChanged();
		}
		if (dynamicHeight) {
			Container parentComp = getParent();
			// Inside a scroll pane, the pane's own parent is invalidated, so the enclosing layout
			// asks for the new viewport size.
			if (parentComp instanceof JScrollPane) {
				parentComp = parentComp.getParent();
				if (parentComp != null) {
					parentComp.invalidate(); // triggers laying out of all
												// components
				}
			} else if (parentComp != null) {
				parentComp.invalidate(); // triggers laying out of all
											// components

			}
		}
	}
	private void setColumnWidth() {
        // Runs over view columns only, so columns already removed from the view keep their widths.
        final int n = super.getColumnModel().getColumnCount();
        for (int i = 0; i < n; i++) {
			TableColumn tCol = super.getColumnModel().getColumn(i);
			tCol.setPreferredWidth(PREFERRED_COLUMN_WIDTH);
		}
    }

    public void setDynamicHeight(boolean dynamicHeight) {
        this.dynamicHeight = dynamicHeight;
    }

    private void filter() {
        if (!filter)
            return;
		// An empty model is not marked as filtered, so filtering is tried again on the next
		// structure change.
		if (filtered || getModel().getColumnCount() == 0) {
			return;
        }
        if (colsToDisplay != null) {
            filterAndOrderCols();
        } else {
            filterId();
        }
    }

    private void filterAndOrderCols() {
        // The outer loop runs from the last wanted column to the first, moving each match to index
        // 0. Example: wanted [A,B] with view [X,B,A]: B moves to give [B,X,A], then A gives
        // [A,B,X], so inserted is 2. The trailing loop then hides the single column X.
        int N = colsToDisplay.size();
        int n = columnModel.getColumnCount();
        TableColumn tCol;
        String name;
        Col col;
        int inserted = 0;
        // reverse order makes target index always 0
        for (int j = N - 1; j >=0; j--) {
            // Set inside the loop, so an empty colsToDisplay leaves filtered false.
            filtered = true;
            for (int i = 0; i < n; i++) {
                tCol = columnModel.getColumn(i);
                Object o = tCol.getHeaderValue();
                if (o instanceof String) {
                    name = (String) o;
                    col = nameToCol(name);
                    // Header names are mapped to Col values by their user-friendly name or by
                    // name() and compared by identity. A wanted column with no matching header is
                    // skipped and does not count in inserted.
                    if (col == colsToDisplay.get(j)) {
                    	moveColumn(i, 0);
                        inserted++;
                        break; // next column to bring
                    }
                }
            }
        }
        // remaining columns after the ordered ones are hidden, each by its own model index
        for (int jj = inserted; jj < n; jj++) {
            // Hiding the column at index inserted shifts the next one into that index, so the same
            // index is read on each of the n - inserted passes.
            filterColumn(columnModel.getColumn(inserted).getModelIndex(), columnModel.getColumn(inserted));
        }
    }

    private void filterCols() {
        Set<String> ignore = new HashSet<>();
        Object o;
        String name;
        Col col;
        TableColumn tCol;
        int n = super.getColumnModel().getColumnCount();
        int del = 0;
        for (int i = 0; i < n; i++) {
            filtered = true;
            tCol = super.getColumnModel().getColumn(i - del);
            int modelIdx = tCol.getModelIndex();
            o = tCol.getHeaderValue();
            if (o instanceof String) {
                name = (String) o;
                col = nameToCol(name);
                // unknown or duplicate column names are hidden
                if (col != null && !ignore.contains(name)) {
                    ignore.add(name);
                } else {
                    filterColumn(modelIdx, tCol);
                    del++;
                }
            }
        }
    }

    /**
     * User-friendly names take priority: a header equal to one Col's user-friendly name and
     * another Col's name() resolves to the first.
     */
    private Col nameToCol(String name) {
        for (Col col: colsToDisplay)
            if (col.getUserFriendly().equals(name)) {
                return col;
            }
        for (Col col: colsToDisplay)
            if (col.name().equals(name)) {
                return col;
            }
        return null;
    }

    /**
     * Static and mutable, so changing it affects every QueryTable that filters afterwards.
     */
    protected static boolean FILTER_DUPLICATES = true;

    private void filterId() {
        Object o;
        String name, table;
        Set<Column> existing = new HashSet<>();
        Column c;
        UIHelper.logger.log("Filtering " + getName() + " columns:" + " "
                + getColumnModel().getColumnCount());

        TableColumn tCol;
        // n is read once, before any removal. Each removal raises del, so getColumn(i - del) still
        // reaches the next unvisited column. Example: with [id,a,b], removing id makes a sit at
        // index 0, read as i=1 minus del=1.
        int n = super.getColumnModel().getColumnCount();
        int del = 0;;

        for (int i = 0; i < n; i++) {
            filtered = true;
            tCol = super.getColumnModel().getColumn(i-del);
            int modelIdx = tCol.getModelIndex();
            o = tCol.getHeaderValue();
            if (o instanceof String) {
                name = (String) o;
                if (columns != null) {
                    table = null;
                    // A dotted heading is split at the dot. The part before it becomes the column
                    // name and the part after it becomes the table name used to narrow the lookup.
                    if (name.matches(".+\\..+")) {
                        String[] split = name.split("\\.");
                        name = split[0];
                        table = split[1];
                    }
                    c = nameToColumn(table, name);
                    // Unresolved names give c == null. Only the first one is added to the set and
                    // reaches the warning below; later ones fail add() and are hidden here without
                    // a warning.
                    if (FILTER_DUPLICATES && !existing.add(c)) {
                        // duplicated column heading
                        filterColumn(modelIdx, tCol);
                        del++;
                    }
                    else if (c == null) {
                        UIHelper.logger.logWarning("Internal: hiding not found col " + name, null);
                        filterColumn(modelIdx, tCol);
                        del++;
                    }
                    else if (c.isPrimary()) {
                        filterColumn(modelIdx, tCol);
                        del++;
                    }
                    else {
                        // change headerValue to user friendly
                        tCol.setHeaderValue(c.getUserFriendly());
                        // Hide bad columns from edition !!
                        if (!c.isUserInput()) {
                            // Columns that are not user input stay visible but read-only.
                            getModel().setNonEditColumns(modelIdx);
                        }
                    }
                } else {
                    if ("id".equals(name)) {
                        filterColumn(modelIdx, tCol);
                        del++;
                    }
                }
            }
        }
    }

    /** Hides the column from the view and makes it non editable */
    public void filterColumn(int modelIdx, TableColumn col) {
        if (FeelingBetter.DEBUG)
            UIHelper.logger.log("In " + getName() + ": Filtering column n°" + modelIdx
                    + ":" + col.getHeaderValue());
        // the first filtered column is taken as the id column
        if (getModel().idColumn < 0)
            getModel().idColumn = modelIdx;
        // The model index is what setNonEditColumns receives, so the block stays tied to the model
        // column even after the view column is removed.
        getModel().setNonEditColumns(modelIdx);
        super.removeColumn(col);
    }

	protected Column nameToColumn(String table, String name) {
        // A null table matches columns of any parent. As in nameToCol, user-friendly names are
        // tried before internal names.
        boolean noTable = table == null;
        for (Column c: columns)
            if ((noTable || c.getParent().name().equals(table)) && c.getUserFriendly().equals(name))
                return c;
        for (Column c: columns)
            if ((noTable || c.getParent().name().equals(table)) && c.getName().equals(name))
                return c;
        return null;
    }

	public void setParams(Object... params) {
		getModel().setParams(params);
	}

	public void setQuery(Datasource.Select q, Object... params) {
		// The rows change: the selection is cleared, and its listeners are told.
		clearSelection();
		// The model's reaction to the new query, such as a structure change, goes through
		// tableChanged and may re-filter the columns.
		getModel().setQuery(q, params);
	}

	private void structureChanged() {
		setName();
        setColumnWidth();
        // The filtered flag is cleared so filter() works on the new column set. setColumnWidth
        // runs first, so the preferred width is applied to every column before any are hidden.
        filtered = false;
        filter();
    }

	public void setName() {
        // The Swing component name is derived from the model's name, e.g. a model named Foo gives
        // FooTable. It is refreshed on each structure change.
        super.setName(getModel().getName() + "Table");
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
	}
	@Override
	public void setValueAt(Object aValue, int row, int column) {
		super.setValueAt(aValue, row, column);
	}

	public void selectLast() {
		int lastRow = getRowCount() - 1;
		getSelectionModel().setSelectionInterval(lastRow, lastRow);
	}

	/**
	 * Field initialisers run right after super(model), so getModel() and getMainTable() are
	 * already usable inside these action definitions and in their labels.
	 */
	private final Action updateAction = new MyAbstractAction(null,
			Icons.app_db_update, "Recharger", 0) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Reloading only happens once the model holds a result set, i.e. after it has been
			// loaded at least once.
			if ((getModel()).getResultSet() != null)
				(getModel()).update();
		}
	};

	public final Action insertAction = new MyAbstractAction(null, Icons.app_add,
			"Insérer", 'N') {
		@Override
		public void actionPerformed(ActionEvent e) {
			getModel().addRow();
			// The new row is the last model row, but the row sorter may show it elsewhere. Its
			// view index is therefore looked up before it is selected and scrolled into view.
			int viewRow = convertRowIndexToView(getModel().getRowCount() - 1);
			setRowSelectionInterval(viewRow, viewRow);
			scrollRectToVisible(getCellRect(viewRow, 0, true));
		}
	};

	public final Action deleteAction = new MyAbstractAction(null, Icons.app_remove,
			"Supprimer " + (getMainTable() == null ? "" : getMainTable().getUserFriendly(TableView.MascFem_ConsVoy.UN)), 'D', false) {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (getSelectedRow() == -1)
				return;

			if (Dialogs.confirmDelete(QueryTable.this)) {
				try {
					// View rows are sorted in descending order and each is converted to a model
					// index just before its own deletion.
					Integer[] selectedRows = UIHelper.box(getSelectedRows());
					Arrays.sort(selectedRows, Collections.reverseOrder());
					for (int row : selectedRows) {// inverse order to avoid shifts
						getModel().deleteRow(convertRowIndexToModel(row), getMainTable());
					}
				} catch(RuntimeException e) {
					// An AlreadyProcessedException is swallowed without a dialog or log entry. Any
					// other runtime failure gets a dialog and is logged.
					if (!(e instanceof DatabaseHelper.AlreadyProcessedException)) {
						Dialogs.cannotDelete(QueryTable.this, e);
						UIHelper.logger.logError("Could not delete", e);
					}
				}
			}
		}
	};

	public final Action exportAction = new MyAbstractAction(null, Icons.app_print,
			"Exporter " + (getMainTable() == null ? "" : getMainTable().getUserFriendly(TableView.MascFem_ConsVoy.CES)), 'E', true) {
		@Override
		public void actionPerformed(ActionEvent ae) {
			try {
				// The model's current result set is exported as is.
				Export.exportAndSave(UIHelper.getParent(ae),
						(getModel()).getResultSet());
			} catch(RuntimeException e) {
				if (!(e instanceof DatabaseHelper.AlreadyProcessedException)) {
					Dialogs.failureDialog(QueryTable.this, "L'export a échoué", e);
					UIHelper.logger.logError("Could not export", e);
				}
			}
		}
	};


	public JComponent headerPanel() {
		return headerPanel(false, false, false);
	}

	public JComponent headerPanel(
			boolean putUpdateButton,
			boolean putInsertButton,
			boolean putDeleteButton,
			Object... actions) {
		// The extra actions take no part in this cache check. A later call with the same three
		// flags returns the first panel, even if different actions are passed.
		if (headerAndButtons != null
				&& hasUpdateButton == putUpdateButton
				&& hasInsertButton == putInsertButton
				&& hasDeleteButton == putDeleteButton) {
			return headerAndButtons;
		}
		hasUpdateButton = putUpdateButton;
		hasInsertButton = putInsertButton;
		hasDeleteButton = putDeleteButton;
		// use the scroll bars
		JScrollPane jsp = new JScrollPane(QueryTable.this);
		jsp.setOpaque(false);
		jsp.getViewport().setOpaque(false);
		if (hasUpdateButton || hasInsertButton
				|| hasDeleteButton || actions.length != 0) {
				Box bBox = Box.createHorizontalBox();
				if (hasUpdateButton) {
					bBox.add(new JButton(updateAction));
					bBox.add(Box.createHorizontalStrut(5));
				}
				if (hasInsertButton) {
					bBox.add(new JButton(insertAction));
					bBox.add(Box.createHorizontalStrut(5));
				}
				if (hasDeleteButton) {
					bBox.add(new JButton(deleteAction));
					bBox.add(Box.createHorizontalStrut(5));
				}
				// Once this button box is built, it always holds the export button, whichever
				// flags are set.
				bBox.add(new JButton(exportAction));
				bBox.add(Box.createHorizontalGlue());
				headerAndButtons = Box.createVerticalBox();
				headerAndButtons.add(bBox);
				headerAndButtons.add(jsp);
				// Keeps the delete action enabled only while a row is selected. Events that are
				// still adjusting are ignored until the selection settles.
				getSelectionModel().addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent e) {
						if (e.getValueIsAdjusting()) {
							return;
						}
						int viewRow = getSelectedRow();
						boolean selected = viewRow >= 0;
						deleteAction.setEnabled(selected);
					}
				});
				// extra actions
				for (Object o: actions) {
					// Actions become buttons followed by a separator, and plain components are
					// added as they are. Any other object is ignored.
					if (o instanceof Action) {
						bBox.add(new JButton((Action) o));
						bBox.add(new JSeparator());
					}
					else if (o instanceof Component) {
						bBox.add((Component) o);
					}
				}
		} else {
			// With no buttons and no extra actions, the bare scroll pane is the panel and no
			// selection listener is added.
			headerAndButtons = jsp;
		}
		return headerAndButtons;
	}

	// method could be moved into TableCellRenderer descendants but it's not
	// worth
	protected void overrideDefaultRenderers() {
		// JTable picks a renderer by walking up the value's class hierarchy, so these entries also
		// cover subclasses such as Integer under Number.
		setDefaultRenderer(Object.class, new QueryTableCellRenderer());
		setDefaultRenderer(Number.class, new NumberRenderer());
		setDefaultRenderer(Float.class, new DoubleRenderer());
		setDefaultRenderer(Double.class, new DoubleRenderer());
		// java.sql.Date values show the date only. Other java.util.Date values go through
		// DateOrTimeFormat, which shows the time alone for values on 1 January 1970.
		setDefaultRenderer(java.sql.Date.class, new DateRenderer(
				DateFormat.getDateInstance()));
		setDefaultRenderer(Date.class, new DateRenderer(
				new DateOrTimeFormat(
						DateFormat.getDateTimeInstance(),
						DateFormat.getTimeInstance())));
		setDefaultRenderer(Icon.class, new IconRenderer());
		setDefaultRenderer(ImageIcon.class, new IconRenderer());
		setDefaultRenderer(Boolean.class, new BooleanRenderer());
	}


	// adds tooltips
	@Override
	public String getToolTipText(MouseEvent event) {
		String tip = null;
		Point p = event.getPoint();
		// where the mouse is...
		int hitColumnIndex = columnAtPoint(p);
		int hitRowIndex = rowAtPoint(p);
		// Outside any cell no tooltip is shown. A null cell value gives an empty string rather
		// than null.
		if (((hitColumnIndex == -1) || (hitRowIndex == -1))) {
			return tip;
		}
		Object v = getValueAt(hitRowIndex, hitColumnIndex);
		tip = v == null ? "" : v.toString();
		return tip;
	}



	// ============= RENDERER ====================
	// Highlights insert row cells that still need to be filled
	protected static void setCellBackground(JTable table, boolean isSelected, int row, int column, Component c) {
		// With any other model type the component keeps the colours the renderer gave it.
		if (!(table.getModel() instanceof QueryTableModel)) return;

	        QueryTableModel model = (QueryTableModel) table.getModel();
	        int modelRow = table.convertRowIndexToModel(row); // do not use row
	        int modelColumn = table.convertColumnIndexToModel(column);
	        Color selBg = table.getSelectionBackground();
	      	Color selFg = table.getSelectionForeground();
	        Color stdBg = table.getBackground();
	        Color insBg = CELL_NOT_FILLED_BACKGROUND;
	        Color baseColor;
	        // A cell is highlighted only when it sits on the insert row, its value is not set yet,
	        // and either the model is not updatable or the cell is editable. A selected
	        // highlighted cell is drawn in a colour between the selection colour and orange.
	        if (model.isInsertRow(modelRow) && (!model.isUpdatable() || model.isCellEditable(modelRow, modelColumn))
	        		&& !model.insertRow.isSet(modelColumn))
	        {
	        	if (isSelected) {
	        		c.setForeground(selFg);
	        		baseColor = UIHelper.mediumColor(selBg, insBg);
	        	}
	        	else baseColor = insBg;
	        } else baseColor = isSelected? selBg: stdBg;
	    	c.setBackground(baseColor);
	        c.setEnabled(table == null || table.isEnabled());
    }

	static class QueryTableCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// The default renderer sets text and colours first, and setCellBackground then
			// overrides the background.
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setCellBackground(table, isSelected, row, column, c);
			return c;
		}
    }

	static class NumberRenderer extends QueryTableCellRenderer {
		public NumberRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}

	static class DoubleRenderer extends NumberRenderer {
		NumberFormat formatter;

		public DoubleRenderer() {
		}

		@Override
		public void setValue(Object value) {
			// The locale's number format is created on first use and then kept for later cells.
			// Null values print as empty text.
			if (formatter == null) {
				formatter = NumberFormat.getInstance();
			}
			setText(value == null ? "" : formatter.format(value));
		}
	}

	/** To format 1970/01/01 dates as time */
	static class DateOrTimeFormat extends DateFormat {
		/**
		 * One Calendar is kept per instance and reset on each format call, so formatting does not
		 * allocate a new one.
		 */
		final DateFormat dateFmt, timeFmt;
		final Calendar c = Calendar.getInstance();
		public DateOrTimeFormat(DateFormat dateFmt, DateFormat timeFmt) {
			this.timeFmt = timeFmt;
			this.dateFmt = dateFmt;
		}

		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo,
				FieldPosition fieldPosition) {
			Format chosenFmt = dateFmt;
			if (date != null) {
				c.setTime(date);
				// Compared in the Calendar's default time zone. For example, 14:30 on 1970-01-01
				// is printed with the time format only.
				if (c.get(Calendar.YEAR) == 1970 && c.get(Calendar.MONTH) == 0 && c.get(Calendar.DAY_OF_MONTH) == 1)
					chosenFmt = timeFmt;
			}
			return chosenFmt.format(date, toAppendTo, fieldPosition);
		}

		@Override
		public Date parse(String source, ParsePosition pos) {
			// Parsing always uses the date format, even for text printed with the time format.
			return dateFmt.parse(source, pos);
		}

	}
	static class DateRenderer extends QueryTableCellRenderer {
		DateFormat formatter;

		public DateRenderer() {
			this(DateFormat.getDateTimeInstance());
		}
		public DateRenderer(DateFormat formatter) {
			this.formatter = formatter;
		}
		@Override
		public void setValue(Object value) {
			// This fallback is used only when the formatter was given as null.
			if (formatter == null) {
				formatter = DateFormat.getDateInstance();
			}
			// Null values print as empty text.
			setText(value == null ? "" : formatter.format(value));
		}
	}

	/**
	 * A Renderer to use with Icons or ImageIcons. The Alignment is
	 * horizontally centered.
	 */
	static class IconRenderer extends QueryTableCellRenderer {
		public IconRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public void setValue(Object value) {
			// Text is never set, so only the icon shows. Values that are not icons leave the cell
			// blank.
			setIcon((value instanceof Icon) ? (Icon) value : null);
		}
	}

	/**
	 * The Renderer used for Boolean data type.
	 */
	static class BooleanRenderer extends JCheckBox implements TableCellRenderer,
			javax.swing.plaf.UIResource {

		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public BooleanRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setBorderPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}
			// The value must be a Boolean or null. Null shows as unchecked.
			setSelected((value != null && ((Boolean) value).booleanValue()));

			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(noFocusBorder);
			}

			// Runs after the colours above, so insert-row highlighting overrides them.
			setCellBackground(table, isSelected, row, column, this);

			return this;
		}
	}

	@Override
	public void initialUpdate() {
		QueryTableModel model = getModel();
		// Loading is delegated entirely to the model. Any structure change it causes comes back
		// through tableChanged.
		model.initialUpdate();
	}

	// view
	public Object getValueAt(int viewRow, Col col) {
		// The view row is converted to a model row. A failed conversion yields -1, and that is
		// passed on to the model.
		return getModel().getValueAt(convertRowIndexToModelDebug(viewRow), col);
	}

	public int convertRowIndexToModelDebug(int viewRowIndex) {
		try {
			return super.convertRowIndexToModel(viewRowIndex);
		} catch (IndexOutOfBoundsException e) {
			// Instead of throwing, a bad index is logged with the table name and row count and
			// becomes -1.
			UIHelper.logger.logWarning(String.format("In QueryTable %s with %d rows: Could not convert %d\n",
					getName(), getRowCount(), viewRowIndex), null);
			// rather print an understandable error msg
			return -1;
		}
	}

	/**
	 * Table whose value is the id of the selected row.
	 */
	public static class NVMTable extends QueryTable implements ComponentFactory.NVM<Object>, ViewProvider {
		/**
		 * This Col is separate from the model's integer idColumn, which filterColumn sets.
		 */
		protected Col idColumn;

		@Override
		public JComponent getView() {
			return headerPanel(true, false, false);
		}

		/**
		 * @return the object id at the selected row
		 */
		@Override
		public Object getValue() {
			// Returns null when nothing is selected. Otherwise it reads the id from the model row,
			// so sorting does not change the result.
			int modelRow = UIHelper.getSelectedModelRow(this);
			if (modelRow < 0) return null;
			return getModel().getValueAt(modelRow, idColumn);
		}

		@Override
		public void setValue(Object o) {
			if (o != null) {
				int n = getRowCount();
				QueryTableModel model = getModel();
				// Loops from 0 to the table's row count, comparing each model row's id with
				// equals. If several rows match, the last match ends up selected. If none match,
				// the selection is left as it was.
				for (int i = 0; i < n; i++)
					if (o.equals(model.getValueAt(i, idColumn))) {
						int viewIdx = convertRowIndexToView(i);
						getSelectionModel().setSelectionInterval(viewIdx, viewIdx);
					}
			}
			else {
				clearSelection();
			}
		}

		public NVMTable(Col idColumn, List<Column> columns, List<Col> colsToDisplay, Query q, Object... params) {
			super(columns, colsToDisplay, q, params);
			this.idColumn = idColumn;
		}

		public NVMTable(Col idColumn, List<Column> columns, List<Col> colsToDisplay, QueryTableModel model) {
			super(columns, colsToDisplay, model);
			this.idColumn = idColumn;
		}

		public NVMTable(Col idColumn, List<Column> columns, List<Col> colsToDisplay, TableView table) {
			super(columns, colsToDisplay, table);
			this.idColumn = idColumn;
		}

		public NVMTable(Col idColumn, QueryTableModel model) {
			super(model);
			this.idColumn = idColumn;
		}

		public NVMTable(Col idColumn, TableView[] affected, List<Column> columns, List<Col> colsToDisplay, Datasource.Select q, Object... params) {
			super(affected, columns, colsToDisplay, q, params);
			this.idColumn = idColumn;
		}
	}

	public void empty() {
		try {
			// A SQLException is logged and not rethrown, so the table may keep its old rows.
			getModel().setResultSet(null);
		} catch (SQLException e) {
			UIHelper.logger.logError("Table " + getName() + " not cleared.", e);
		}
	}

}
