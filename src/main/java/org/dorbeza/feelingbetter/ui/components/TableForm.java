/*
 * Binds one record of type AG to a form so it can be loaded from and saved to its table. Loading
 * submits the table's detail query with primary key values, and consume copies the first row into
 * the record and then into the fields. save chooses between update and insert by checking the
 * record's first primary column against DUMMY_ID. The insert and update actions are created lazily
 * and enabled by enableActions, which checks whether the primary key fields hold values. The form
 * is also its own pool factory: create refills and returns the same record each time.
 */
package org.dorbeza.feelingbetter.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.ObjectPool;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.GenericAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class TableForm<AG extends AutoGenIF> extends DBForm implements
		ObjectPool.Factory<AG>, QueryConsumer<ResultSet> {

	/**
	 * The record being edited: setToUpdate replaces it, while consume and create refill it in
	 * place.
	 */
	protected AG toUpdate;
	/**
	 * Taken from the first record only; setToUpdate never changes it.
	 */
	protected final TableView table;

	public TableForm(AG toUpdate) {
		super(toUpdate.getTable().getUserFriendly(), toUpdate.getColumns());
		this.toUpdate = toUpdate;
		table = toUpdate.getTable();
	}

	public void setToUpdate(AG toUpdate) {
		if (toUpdate == null)
			throw new IllegalArgumentException();
		this.toUpdate = toUpdate;
		// AG is an AutoGenIF, so this call picks the AutoGenIF overload rather than the varargs
		// query. The fields come from the object as given, with no database round trip.
		setValuesFrom(toUpdate);
	}

	public void setValuesFrom(Object... primaryKeyValues) {
		// Asynchronous: the row arrives later in consume, which fills both the record and the
		// fields.
		new QueryParams.SelectParams(table.getDetailQ(), primaryKeyValues)
				.submit(this);
	}

	@Override
	public boolean consume(QueryParams<ResultSet> submitted, ResultSet result,
			Exception e) throws SQLException {
		// On a query failure it returns false and leaves the record and fields as they were.
		if (e != null)
			return false;
		if (result.next()) {
			toUpdate.fillFromDB(result, false);
			super.setValuesFrom(toUpdate);
		} else {
			String message = "Impossible d'obtenir de détails pour "
					+ table.getUserFriendly(TableView.MascFem_ConsVoy.LE)
					+ " selectionné(e), veuillez reporter un bug (l'insertion a peut-être échouée ?).\n"
					+ "Détails: la requête " + submitted.getName()
					+ " n'a rien renvoyé.";
			Dialogs.failureDialog(null, message, null);
			UIHelper.logger.logError("In " + getName() + "Form",
					new RuntimeException("Not in database " + submitted));
		}
		// Runs whether or not a row was found, so the action states always match the fields.
		enableActions();
		return true;
	}

	@Override
	public void setValuesFrom(AutoGenIF b) {
		super.setValuesFrom(b);
		enableActions();
	}

	/**
	 * Active/désactive les actions selon que la clé primaire est remplie ou
	 * non
	 */
	protected void enableActions() {
		boolean isNew = false;
		for (Col col : toUpdate.getPrimary()) {
			ComponentFactory.NVM<?> nvm = get(col);
			// Any primary column with no field or a null value marks the record as new. An empty
			// primary list leaves isNew false, which enables update and disables insert.
			isNew = nvm == null || nvm.getValue() == null;
			if (isNew)
				break;
		}
		// Either action may still be null because both are built only on first request.
		if (updateAction != null)
			updateAction.setEnabled(!isNew);
		if (insertAction != null)
			insertAction.setEnabled(isNew);
	}

	public ObjectPool.Factory<AG> getFactory() {
		return this;
	}

	/**
	 * Get a jcomponent from the fields set in the constructor. Typically to be
	 * used in a dialog.
	 * 
	 * @param insert
	 *            does it provide an insert btn
	 */
	public JComponent getPanelWithButtons(String title, boolean insert,
			boolean update, Action... other) {
		JComponent h = super.getPanelWithBorder(title);
		h.add(UIHelper.createHBox());
		JComponent buttons;
		// With update set, both insert and update buttons appear; with insert alone, only insert;
		// with neither, one save button that calls save().
		if (update)
			buttons = UIHelper.createHBox(new JButton(getInsertAction()),
					new JButton(getUpdateAction()));
		else if (insert)
			buttons = UIHelper.createHBox(new JButton(getInsertAction()));
		else {
			buttons = UIHelper
					.createHBox(new JButton(new MyAbstractAction("Sauvegarder",
							Icons.app_db_commit, null, KeyEvent.VK_S) {
						@Override
						public void actionPerformed(ActionEvent e) {
							save();
						}
					}));
		}
		for (Action a : other)
			buttons.add(new JButton(a));
		h.add(buttons);
		return h;
	}

	public int save() {
		System.err.println("Form before save : \n" + debugString());
		List<Col> priCols = toUpdate.getPrimary();
		// A non-null first primary value means the row already exists. For example, id 42 goes to
		// update(), while null goes to insert. With no primary columns it always inserts.
		boolean isModify = priCols.size() > 0 && toUpdate.get(priCols.get(0)) != DUMMY_ID;
		if (isModify)
			return update();
		else {
			int i = verifyInsertAndCommit(false);
			// A negative result is an error code (-1 incomplete, -2 failed), not an id.
			if (priCols.size() > 0 && i >= 0) {
				// Copies the generated id into the first primary field, not into the record.
				setValue(priCols.get(0), i);
				UIHelper.logger.log("In %s: updated Col.%s with %d", getName(),
						priCols.get(0), i);
				System.err.println("Form after save : \n" + debugString());
			}
			return i;
		}
	}

	/**
	 * Marks a primary value that is not yet inserted; comparisons use !=, so only null matches.
	 */
	public static final Object DUMMY_ID = null;

	public int update() {
		List<Col> priCols = toUpdate.getPrimary();
		// Without a primary column no row can be addressed.
		if (priCols.isEmpty())
			throw new UnsupportedOperationException();
		Col priCol = priCols.get(0);
		Object oldPriValue = toUpdate.get(priCol);
		Object newPriValue = get(priCol).getValue();
		boolean isModify = priCols.size() > 0 && oldPriValue != DUMMY_ID;
		if (isModify) {
			boolean modifsMade = false;
			// The key is changed first, addressed by its old value, and the later column updates
			// address the row by the new key, so this order is required.
			if (!UIHelper.eq(oldPriValue, newPriValue)) {
				table.updateOne(false, priCol, oldPriValue, priCol, newPriValue);
				modifsMade = true;
			}
			for (DBForm.ColumnNVM<?> b : displayed) {
				Col col = b.getColumn().getCol();
				try {
					Object oldValue = toUpdate.get(col);
					Object newValue = b.getComp().getValue();
					if (!UIHelper.eq(newValue, oldValue)) {
						// Only user-input columns are written; other differences are logged,
						// unless the column name starts with db_, and then dropped.
						if (b.getColumn().isUserInput()) {
							table.updateOne(false, priCol, newPriValue, col,
									newValue);
							modifsMade = true;
						} else {
							if (!col.name().startsWith("db_")) {
								UIHelper.logger.log("In " + getName()
										+ "Form: Ignoring modif on " + col
										+ " from " + oldValue + " to "
										+ newValue);
							}
						}
					}
				} catch (NullPointerException npe) {
					System.out.println(col + " has null nvm");
				}
			}
			// All updates share one commit, after which the fields are reloaded from the database
			// under the new key.
			if (modifsMade) {
				DatabaseHelper.get().commitUnchecked(table);
				setValuesFrom(newPriValue);
				int pri = 0;
				if (oldPriValue instanceof Integer)
					pri = (Integer) oldPriValue;
				// Uses the old key as the row when it is a non-zero Integer: key 7 fires (7, -1)
				// and returns 7. A non-Integer key fires row -1 and returns 0.
				table.fireTableCellUpdated(pri == 0 ? -1 : pri, -1);
				return pri;
			}
		} else
			throw new UnsupportedOperationException();
		// Reached when no difference was found, so nothing was committed.
		return -1;
	}

	private Action updateAction = null;

	/**
	 * The first call builds the action; later calls only swap its icon and mnemonic.
	 */
	public Action setUpdateAction(Icons icon, int mnem) {
		if (updateAction == null) {
			updateAction = new MyAbstractAction("Modifier", icon, "", mnem) {
				@Override
				public void actionPerformed(ActionEvent e) {
					update();
				}
			};
		} else {
			updateAction.putValue(Action.LARGE_ICON_KEY, icon);
			updateAction.putValue(Action.MNEMONIC_KEY, mnem);
		}
		enableActions();
		return updateAction;
	}

	public Action getUpdateAction() {
		return updateAction != null ? updateAction : setUpdateAction(
				Icons.app_edit, KeyEvent.VK_E);
	}

	public int insert(boolean onDuplicateKeyUpdate) throws SQLException {
		// The result of insertSmart is what verifyInsertAndCommit treats as the new row id.
		return table.insertSmart(onDuplicateKeyUpdate, userValues().toArray())
				.result();
	}

	private Action insertAction = null;

	public Action setInsertAction(Icons icon, int mnem,
			boolean onDuplicateKeyUpdate) {
		if (insertAction == null) {
			// The duplicate-key flag becomes the action's source and is passed on every click.
			// Later calls to this method cannot change it.
			insertAction = new GenericAbstractAction<Boolean>(
					Boolean.valueOf(onDuplicateKeyUpdate), "Creer", icon, "", mnem) {
				@Override
				public void actionPerformed(ActionEvent e) {
					verifyInsertAndCommit(source);
				}
			};
		} else {
			insertAction.putValue(Action.LARGE_ICON_KEY, icon);
			insertAction.putValue(Action.MNEMONIC_KEY, mnem);
		}
		enableActions();
		return insertAction;
	}

	public Action getInsertAction() {
		return insertAction != null ? insertAction : setInsertAction(
				Icons.app_add, KeyEvent.VK_C, false);
	}

	protected int verifyInsertAndCommit(boolean onDuplicateKeyUpdate) {
		// An incomplete form returns -1 before any database access.
		if (!isComplete(null))
			return -1;
		try {
			int insertId = insert(onDuplicateKeyUpdate);
			DatabaseHelper.get().commit();
			UIHelper.logger.log("In " + getName() + "Form: Insert success "
					+ insertId);
			// Fires the insert event with the returned id as both the first and last row.
			table.fireTableRowsInserted(insertId, insertId);
			return insertId;
		} catch (SQLException exc) {
			UIHelper.logger.logError("In " + getName()
					+ "Form: Could not insert " + table + ": " + userValues(),
					null);
			// Every SQLException is logged and returns -2, but only an integrity-constraint
			// violation shows a dialog.
			if (exc instanceof SQLIntegrityConstraintViolationException) {
				UIHelper.logger
						.logWarning("This code is NOT DEAD !", null);
				Dialogs
						.failureDialog(
								null,
								"Veuillez vérifier que tous les champs sont bien remplis.\n",
								"Échec de la sauvegarde", exc);
			}
			return -2;
		}

	}

	@Override
	public AG create(ResultSet rs) throws SQLException {
		// A null result set returns the record unchanged. Otherwise the same instance is refilled,
		// so every object this factory creates is the one record.
		if (rs == null)
			return toUpdate;
		toUpdate.fillFromDB(rs, false);
		return toUpdate;
	}

	public void emptyFieldsAfterInsert(final Col... fields) {
		table.addQueryTableListener(new TableView.QueryTableListener() {
			@Override
			public void tableChanged(TableView.QueryTableEvent e) {
				// Clears the listed fields on every query-table event of this table, not only
				// after inserts.
				for (Col col : fields)
					setValue(col, null);
			}
		});
	}
	@Override
	public void initialUpdate() {
		// Only a warning is logged when the first primary column's field is an NVMC; the base
		// update then runs as usual.
		if(toUpdate.getPrimary().size()>0) {
			Col col = toUpdate.getPrimary().get(0);
			ComponentFactory.NVM<?> nvm = get(col);
			if(nvm instanceof ComponentFactory.NVMC) {
				UIHelper.logger.logWarning("In "+getName()+"Form", new RuntimeException("Is this really useful ? Column: "+col+"Component:"+nvm.getClass().getSimpleName()));
			}
		}
		super.initialUpdate();
	}

	@Override
	public String toString() {
		return debugString();
	}
}
