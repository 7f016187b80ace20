/*
 * A fixed-size list of input fields with one slot per database column, in the order of the column
 * list given to the constructor. Every slot starts as null, and put stores a field at the index of
 * its column. The add methods are disabled so that indexes stay aligned with columns. getPanel
 * lays out label and field pairs in two columns, and initialUpdate passes the call on to fields
 * that support it.
 */
package org.dorbeza.feelingbetter.ui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.model.DataTypes;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.gjt.sp.jedit.gui.VariableGridLayout;

/*
 * A form is a list of NVMs mapped to a column in a database-stored object.
 */
@SuppressWarnings("serial")
public class Form extends ArrayList<ComponentFactory.NVM<?>> implements ComponentFactory.InitialUpdate {
	protected final List<Col> cols;
	protected List<Column> columns;
	public Form(List<Col> columns){
		// Pre-filling with nulls lets set() address any column index right away.
		super(columns.size());
		for (int i=0;i<columns.size();i++)
			super.add(null);
		cols = Collections.unmodifiableList(columns);
	}
	@Deprecated
	public ComponentFactory.NVM<?> put(Col col,DataTypes type){
		return put(col,type.getDefaultComponent(null));//name set in next method
	}
	public ComponentFactory.NVM<?> put(Col col,ComponentFactory.NVM<?> field){
		// The field is named after its column before it is stored.
		field.setName(col.name());
		try {
			// set returns the previous occupant, so the first put of a column returns null; a
			// column not in the form gives index -1, which is logged, and the new field is
			// returned.
			return (ComponentFactory.NVM<?>) set(cols.indexOf(col), field);// same ordering
		} catch (IndexOutOfBoundsException e){
			UIHelper.logger.logError("Internal : "+col+" not added to form", e);
		}
		return field;
	}
	public ComponentFactory.NVM<?> get(Col col){
		// A column missing from the form gives get(-1), which ArrayList rejects with
		// IndexOutOfBoundsException.
		return get(cols.indexOf(col));
	}
	public Object getValue(Col col){
		return get(col).getValue();
	}
	@Override
	public boolean add(ComponentFactory.NVM<?> e){
		// Adding would shift or grow the list and break the column-to-index mapping.
		throw new UnsupportedOperationException();
	}
	@Override
	public void add(int a,ComponentFactory.NVM<?> e){
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean addAll(Collection<? extends ComponentFactory.NVM<?>> c) {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean addAll(int index, Collection<? extends ComponentFactory.NVM<?>> c) {
		throw new UnsupportedOperationException();
	}
	public JComponent getPanel(){
		// Only JComponent fields are shown, each preceded by its column's user-friendly label.
		JPanel res = new JPanel(new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS, 2));
		for (int i=0;i<columns.size();i++){
			Column c = columns.get(i);
			ComponentFactory.NVM<?> nvm = get(c.getCol());
			if (nvm instanceof JComponent){
				res.add(new JLabel(c.getUserFriendly()));
				res.add((JComponent)nvm);
			}
		}
		return res;
	}
	@Override
	public void initialUpdate() {
		for (ComponentFactory.NVM<?> field : this)
			if (field instanceof ComponentFactory.InitialUpdate){
				UIHelper.logger.log("Initial update of "+field.getName());
				((ComponentFactory.InitialUpdate)field).initialUpdate();
			}
	}
}
