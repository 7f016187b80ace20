/*
 * Builds a tab with a searchable, single-selection table of database rows on the left and a
 * SplitPane on the right that shows details for the chosen row. The left side is built lazily on
 * the first select(). After that, pressing Enter in the search box or changing its value reruns
 * the subclass's search query through the table model. Row selection, double-clicks and row
 * updates expand details for the selected object, while clearing the selection collapses them and
 * disables removal. The dummy passed to the constructor becomes lastSelected, the object that
 * create() refills from each result row.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.QueryTableModel;
import org.dorbeza.feelingbetter.ui.components.specific.DevisFacturePanel;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.GenericAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.GlobalHotkeyManager;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.Tab;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Subclasses supply the search query, the displayed columns and extra toolbar items. The tab
 * itself acts as the row factory and as the listener for both selection and model events.
 */
public abstract class TableSearchDetailsTab<AG extends AutoGenIF> extends JPanel
		implements Tab, ListSelectionListener, ObjectPool.Factory<AG>, TableModelListener {
	/**
	 * Also used as the toolbar's minimum width, which keeps the left column at least this wide.
	 */
	protected static final int MIN_TABLE_WIDTH = 300;

	/**
	 * Guards the one-time building of the left UI in select().
	 */
	private boolean firstSelect = true;

	protected SplitPane<AG> split;

	private JToolBar topLeftToolbar;

	protected QueryTable table;

	protected String userFriendly;

	/**
	 * Starts as the dummy and is replaced by each expanded selection. create() overwrites this
	 * same instance from a result row, so objects decoded through this factory share it.
	 */
	protected AG lastSelected;

	/**
	 * The actions are created in createLeftUI only when still null, so a subclass may assign its
	 * own before the first select().
	 */
	protected Action insertAction;
	protected Action removeAction;
	protected Action searchAction;

	/**
	 * Focusing the search box hides any expanded details.
	 */
	private final FocusListener leftFocus = new FocusListener() {
		@Override
		public void focusLost(FocusEvent e) {
		}

		@Override
		public void focusGained(FocusEvent e) {
			// hide expanded details
			split.collapseDetails();
		}
	};

	/**
	 * Only the split goes into the centre here; its left component is added on the first select().
	 */
	public TableSearchDetailsTab(final AG dummy, SplitPane<AG> splitPane) {
		super();
		super.setLayout(new BorderLayout());

		this.lastSelected = dummy;
		this.split = splitPane;

		super.add(split.getSplit(), BorderLayout.CENTER);
	}

	/**
	 * Called on every model update with the box's current text. Each call must return a new
	 * object, because consume() detects stale answers by identity.
	 */
	protected abstract QueryParams.SelectParams getSearchQuery(String match);

	protected abstract List<Col> getColsToDisplay();

	protected abstract void customizeToolbar(JToolBar toolbar);

	/**
	 * Null means no global hotkey is registered for focusing this tab's search box.
	 */
	protected KeyStroke globalShortcut() {
		return null;
	}

	/**
	 * Returning null from this or the other icon methods hides that entry in the toolbar. For
	 * search, it hides both the box and the button.
	 */
	protected Icons insertIcon() {
		return Icons.app_add;
	}

	protected Icons removeIcon() {
		return Icons.app_remove;
	}

	protected Icons searchIcon() {
		return Icons.eleve_search;
	}

	/**
	 * For eleve, professeur and locataire, the list also includes personne; any other table gives
	 * just its own table. The result is passed to the table model's constructor.
	 */
	protected TableView[] affected(AutoGenIF selected) {
		switch (selected.getTable()) {
		case eleve:
			return new TableView[] { selected.getTable(), TableView.personne };
		case professeur:
			return new TableView[] { selected.getTable(), TableView.personne };
		case locataire:
			return new TableView[] { selected.getTable(), TableView.personne };
		default:
			return new TableView[] { selected.getTable() };
		}
	}

	/**
	 * Runs after each expansion, with lastSelected already set to the expanded object. The default
	 * reads its id_personne column as an Integer.
	 */
	protected void onExpand() {
		DevisFacturePanel.get(null, (Integer) lastSelected.get(Col.id_personne));
	}

	private class SearchAction extends GenericAbstractAction<JTextField> {
		public SearchAction(JTextField source) {
			super(source,
					"", searchIcon(), "Rechercher parmi " + lastSelected.getTable().getUserFriendly(TableView.MascFem_ConsVoy.LES),
					KeyEvent.VK_F);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The model's update re-reads the search box text itself, so the event carries no
			// data.
			table.getModel().update();
		}
	}

	private static final int SEARCH_FILTER_WIDTH = 10;

	/**
	 * The table must exist before the toolbar is filled, since the toolbar uses
	 * table.exportAction.
	 */
	private JComponent createLeftUI() {
		JPanel left = new JPanel(new BorderLayout());
		// search box and auto listeners
		final ComponentFactory.VJTextField searchFilter = new ComponentFactory.VJTextField(SEARCH_FILTER_WIDTH) {
			@Override
			public Dimension getMaximumSize() {
				// JToolBar lays out with a BoxLayout, so capping the maximum width at the
				// preferred width stops the box from stretching across the toolbar.
				Dimension res = super.getMaximumSize();
				res.width = getPreferredSize().width;
				return res;
			}
		};
		searchFilter.setMinimumSize(searchFilter.getPreferredSize());
		searchFilter.setToolTipText("Rechercher  ...");
		searchFilter.addFocusListener(leftFocus);
		// Enter maps to "filter", which is bound to searchAction below.
		searchFilter.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "filter");

		if (searchAction == null) {
			searchAction = new SearchAction(searchFilter);
		}
		// Any committed change to the field's value also reruns the search.
		searchFilter.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				searchAction.actionPerformed(new ActionEvent(searchFilter, 0, ""));
			}
		});
		searchFilter.getActionMap().put("filter", searchAction);

		table = new QueryTable(null, getColsToDisplay(),
				new SearchableQueryTableModel(searchFilter));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Both row and column selection reach valueChanged, which ignores the column events.
		table.getSelectionModel().addListSelectionListener(TableSearchDetailsTab.this);
		table.getColumnModel().getSelectionModel().addListSelectionListener(TableSearchDetailsTab.this);
		table.getModel().addTableModelListener(TableSearchDetailsTab.this);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					expandDetails();
				}
			}
		});

		topLeftToolbar = new JToolBar(lastSelected.getTable().getUserFriendly(), JToolBar.HORIZONTAL);
		if (insertAction == null) {
			insertAction = new InsertAction();
		}
		if (insertIcon()!=null) {
			topLeftToolbar.add(insertAction);
		}
		if (removeAction == null) {
			removeAction = new RemoveAction();
		}
		if (removeIcon()!=null) {
			topLeftToolbar.add(removeAction);
		}
		topLeftToolbar.add(table.exportAction);
		topLeftToolbar.add(new JToolBar.Separator());
		if (searchIcon()!=null) {
			topLeftToolbar.add(searchFilter);
			topLeftToolbar.add(searchAction);
		}

		topLeftToolbar.add(new JToolBar.Separator());
		customizeToolbar(topLeftToolbar);

		// Only the width is forced; the toolbar keeps its computed minimum height.
		Dimension d = topLeftToolbar.getMinimumSize();
		d.width = MIN_TABLE_WIDTH;
		topLeftToolbar.setMinimumSize(d);

		KeyStroke focusSearchHotkey = globalShortcut();
		if (focusSearchHotkey != null) {
			GlobalHotkeyManager ghm = GlobalHotkeyManager.getInstance();
			// Each shortcut has its own action name, so each focuses the search of its own tab.
			ghm.getInputMap().put(focusSearchHotkey, FOCUS_SEARCH_KEY + focusSearchHotkey);
			ghm.getActionMap().put(FOCUS_SEARCH_KEY + focusSearchHotkey, new FocusAction(searchFilter));
		}

		left.add(topLeftToolbar, BorderLayout.PAGE_START);

		left.add(new JScrollPane(table.headerPanel(false, false, false)));

		return left;
	}

	/**
	 * The hotkey's text is appended to this prefix, so each tab gets a distinct action name.
	 */
	private static final String FOCUS_SEARCH_KEY = "Focus_Search";

	private class FocusAction extends GenericAbstractAction<JComponent> {
		public FocusAction(JComponent source) {
			super(source);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			this.setEnabled(false);
			// The tab is selected before requesting focus, because Swing will not focus a field
			// that is not showing.
			MainWindowCreator.get().setSelectedTab(TableSearchDetailsTab.this);
			source.requestFocusInWindow();
			this.setEnabled(true);
		}
	}

	/**
	 * Its select query is always rebuilt from the search box, and external queries are refused.
	 */
	private class SearchableQueryTableModel extends QueryTableModel {
		private JTextField filter;

		public SearchableQueryTableModel(JTextField filter) {
			super(affected(lastSelected), null);
			this.filter = filter;
		}

		@Override
		protected void updateImpl() {
			String filterText = filter.getText();
			// selectQP is replaced before the base update runs, so consume() can compare answers
			// against the newest search.
			selectQP = getSearchQuery(filterText);
			super.updateImpl();
		}

		/** A search answering after a newer one was sent is dropped, so the rows follow the box. */
		@Override
		public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc) throws SQLException {
			// Example: searches for "a" and then "ab" are sent. If "a" answers last, submitted is
			// not the "ab" params held in selectQP, so super.consume is skipped.
			return submitted != selectQP || super.consume(submitted, result, exc);
		}

		@Override
		public void setQuery(Datasource.Select q, Object... params) {
			// Queries come only from getSearchQuery.
			throw new UnsupportedOperationException();
		}
	}

	protected void expandDetails() {
		// This tab is passed as the factory, so the returned object may be lastSelected refilled
		// in create().
		AG selected = table.<AG> getSelectedObject(this);
		if (selected == null) {
			// A null selection keeps the previous lastSelected and details unchanged.
			UIHelper.logger.logWarning("In " + lastSelected.getTable() + "Tab : Not expanding on null selection.", null);
		} else {
			// lastSelected is set first because onExpand() reads it.
			lastSelected = selected;

			split.expandDetails(lastSelected);

			onExpand();
		}
	}

	private void collapseDetails() {
		split.collapseDetails();
	}

	/* Implement Tab */
	@Override
	public void select() {
		if (firstSelect) {
			firstSelect = false;
			split.setLeftComponent(createLeftUI());
			// Loads the first results once the table exists.
			table.initialUpdate();
		}
	}

	@Override
	public void deselect() {
	}

	/* ListSelectionListener */
	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Waits for the final event of a drag and skips column-selection events.
		if (e.getValueIsAdjusting()) {
			return;
		}

		if (e.getSource() != table.getSelectionModel()) {
			return;
		}

		if (!table.getRowSelectionAllowed()) {
			return;
		}

		int selRow = table.getSelectedRow();
		// A selected index at or past the row count, for instance after the rows shrink, counts as
		// no selection.
		boolean noSel = selRow == -1 || (selRow >= table.getRowCount());
		if (noSel) {
			collapseDetails();
		} else {
			expandDetails();
		}
		removeAction.setEnabled(!noSel);
	}

	/* TableModelListener */
	@Override
	public void tableChanged(TableModelEvent e) {
		int viewRow = table.getSelectedRow();

		// Only non-header UPDATE events refresh details, and only when the selected row is valid
		// in both the view and the model.
		if (e.getFirstRow() != TableModelEvent.HEADER_ROW && e.getType() == TableModelEvent.UPDATE && viewRow >= 0
				&& viewRow < table.getRowCount() && viewRow < table.getModel().getRowCount()) {
			expandDetails();
		}
	}

	/* Factory */
	@Override
	public AG create(final ResultSet rs) throws SQLException {
		// Every decoded row overwrites the same object rather than creating a new one.
		lastSelected.fillFromDB(rs, false);
		return lastSelected;
	}

	private class InsertAction extends MyAbstractAction {
		public InsertAction() {
			super("Ajouter " + lastSelected.getTable().getUserFriendly(TableView.MascFem_ConsVoy.CE), insertIcon(), "...",
					KeyEvent.VK_N);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			table.insertAction.actionPerformed(e);
			// After the table's own insert runs, the split switches to its edit tab.
			split.select(SplitPane.EDIT_TAB_TITLE);
		}
	}

	private class RemoveAction extends MyAbstractAction {
		public RemoveAction() {
			super("Supprimer " + lastSelected.getTable().getUserFriendly(TableView.MascFem_ConsVoy.CES), removeIcon(), "...",
					KeyEvent.VK_D);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Removal is delegated to the table's own delete action.
			table.deleteAction.actionPerformed(e);
		}
	}
}
