/*
 * Combines an embedded TableForm for one table with this form for another, shown and saved as one
 * form. Lookups ask the embedded form first and fall back to this one. Values, updates and inserts
 * go to both, embedded first. On insert, the embedded row's generated id is written into this
 * form's first primary-key field. While defaults are filled, onlyUseSuper routes get and put to
 * this form alone so that columns shared with the embedded form reuse its fields.
 */
package org.dorbeza.feelingbetter.ui.components;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.gjt.sp.jedit.gui.VariableGridLayout;

@SuppressWarnings("serial")
public class MultiTableForm<EMB extends AutoGenIF,F extends AutoGenIF> extends TableForm<F> {
	protected TableForm<EMB> embF;
	private boolean onlyUseSuper;
	public MultiTableForm(TableForm<EMB> embF, F toUpdate){
		super(toUpdate);
		if (embF==null)
			throw new IllegalArgumentException();
		// The embedded form must not be null, since every delegating method dereferences it.
		this.embF = embF;
	}
	public MultiTableForm(EMB embToUpdate, F toUpdate){
		this(new TableForm<EMB>(embToUpdate),toUpdate);
	}
	@Override
	public Column colToColumn(Col col){
		// Columns known to the embedded form take precedence over this form's own.
		Column res = embF.colToColumn(col);
		return res!=null ? res : super.colToColumn(col);
	}
	@Override
	protected Column nameToColumn(String name){
		Column res = embF.nameToColumn(name);
		return res!=null ? res : super.nameToColumn(name);
	}	
	@Override
	public ComponentFactory.NVM<?> get(Col col){
		if (onlyUseSuper)
			return super.get(col);
		ComponentFactory.NVM<?> res = embF.get(col);
		return res!=null ? res : super.get(col);
	}
	@Override
	public ComponentFactory.NVM<?> get(Column c){
		if (onlyUseSuper)
			return super.get(c);
		ComponentFactory.NVM<?> res = embF.get(c);
		return res!=null ? res : super.get(c);
	}
	/**
	 * Unlike get, this ignores onlyUseSuper and returns null when neither form has a field.
	 */
	public Object getValue(Col c){
		ComponentFactory.NVM<?> res = embF.get(c);
		if (res==null)
			res = super.get(c);
		return res!=null ? res.getValue() : null;
	}
	protected <T> ComponentFactory.NVM<T> putImpl(Col col, ComponentFactory.NVM<T> field){
		// While defaults are filled, a column the embedded form also has reuses the embedded
		// field, so both forms hold one component and one value.
		if (onlyUseSuper && embF.colToColumn(col)!=null){
			ComponentFactory.NVM<?> nvm = embF.get(col);
			if (nvm!=null)
				return super.putImpl(col,(ComponentFactory.NVM<T>) nvm);
		}
		// Otherwise the same field goes to both forms, and the embedded result is preferred.
		ComponentFactory.NVM<T> res1 = embF.putImpl(col,field);
		ComponentFactory.NVM<T> res2 = super.putImpl(col,field);
		return res1!=null ? res1 : res2;
	}

	public void fillWithDefault() {
		// The embedded defaults come first so that the shared fields exist when this form reuses
		// them.
		embF.fillWithDefault();
		onlyUseSuper = true;
		super.fillWithDefault();
		onlyUseSuper = false;
	}

	@Override
	public void initialUpdate() {
		embF.initialUpdate();
		super.initialUpdate();
	}
	/*
	 * Following Form.getPanel(), but sharing one set of already displayed components between both forms
	 */
	@Override
	public JComponent getPanel(DBForm.CustomizedInterface ... cis){
		lastPanel = new JPanel(new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS,2,5,5));
		// Components already added by the embedded form are not added a second time by this form.
		HashSet<JComponent> alreadyDisplayed = new HashSet<>();
		embF.addToPanel(lastPanel, alreadyDisplayed, cis);
		super.addToPanel(lastPanel, alreadyDisplayed, cis);
		lastPanel.setOpaque(false);
		return lastPanel;
	}

	@Override
	public Iterator<DBForm.ColumnNVM<?>> iterator() {
		// Iterates over a snapshot: the embedded form's displayed fields first, then this form's.
		return Arrays.asList(toArray()).iterator();
	}
	@Override
	public DBForm.ColumnNVM<?> [] toArray(){
		List<DBForm.ColumnNVM<?>> sum = new ArrayList<>(embF.displayed);
		sum.addAll(displayed);
		return sum.toArray(new DBForm.ColumnNVM[0]);
	}
	@Override
	public void setValuesFrom(Object... primaryKeyValues){
		int n = primaryKeyValues.length;

		// Zero or one key goes to both forms; otherwise the first goes to the embedded form and
		// the rest to this one, e.g. (7, 3, "x") gives 7 and (3, "x").
		if (n<=1){
			embF.setValuesFrom(primaryKeyValues);
			super.setValuesFrom(primaryKeyValues);
		} else {
			embF.setValuesFrom(primaryKeyValues[0]);
			Object [] secondValues = Arrays.copyOfRange(primaryKeyValues, 1, n);
			super.setValuesFrom(secondValues);
		}
	}
	@Override
	public void setValuesFrom(AutoGenIF row){
		UIHelper.logger.log("In "+getName()+"Form: expected "+toUpdate.getClass()+", got "+row.getClass());
		// Dispatch uses the exact class: a row of toUpdate's class fills this form, and any other
		// row fills the embedded form.
		if (row.getClass().equals(toUpdate.getClass()))
			super.setValuesFrom(row);
		else
			embF.setValuesFrom(row);
	}
	public void setValuesFrom(AutoGenIF rowForEmbedded,AutoGenIF row){
		embF.setValuesFrom(rowForEmbedded);
		super.setValuesFrom(row);
	}
	@Override
	public void setToUpdate(F toUpdate){
		// Both objects must be replaced together to stay consistent.
		throw new UnsupportedOperationException("Call setToUpdate(E,F) instead.");
	}
	public void setToUpdate(EMB embToUpdate, F toUpdate) {
		embF.setToUpdate(embToUpdate);
		super.setToUpdate(toUpdate);
	}
	@Override
	public int update(){
		// Both forms update; when only one returns a non-negative row, the other form's table is
		// notified at that row, with 0 passed as -1.
		int embRes = embF.update();
		int res = super.update();
		if (embRes>=0 && res<0)
			table.fireTableCellUpdated(embRes==0?-1:embRes, -1);
		if (res>=0 && embRes<0)
			embF.table.fireTableCellUpdated(res==0?-1:res, -1);
		return embRes>=0?embRes:res;
	}
	@SuppressWarnings("unchecked")
	@Override
	public int insert(boolean onDuplicateKeyUpdate) throws SQLException{
		// The embedded row is inserted first because its generated id becomes this form's primary
		// key.
		int id = embF.insert(onDuplicateKeyUpdate);
		
		UIHelper.logger.log("In "+getName()+"Form: Inserted new "+embF.table+": "+id+", going forward with "+table);
		List<Col> priList = toUpdate.getPrimary();
		if (priList.size()>0){
			Col pk = priList.get(0);
			((ComponentFactory.NVM<Object>)super.get(pk)).setValue(id);
		}
		super.insert(onDuplicateKeyUpdate);
		// The returned id is used as the embedded table's inserted row index.
		embF.table.fireTableRowsInserted(id, id);
		return id;
	}
	public boolean isComplete(Boolean checkPri){
		if (!embF.isComplete(null))
			return false;
		// false skips this form's primary key, which comes from the embedded insert.
		return super.isComplete(false);//primary key is embedded table one
	}
}
