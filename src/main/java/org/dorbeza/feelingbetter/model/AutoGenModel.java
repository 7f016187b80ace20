/*
 * Chooses default input editors for database columns and supplies a form that fills empty slots
 * with them and reports missing mandatory values. An editor is looked up by column first, then by
 * data type, where only DATE yields one; a miss is logged and returns null.
 */
package org.dorbeza.feelingbetter.model;

import java.util.Collections;
import java.util.List;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.ui.components.Form;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public abstract class AutoGenModel {


	public static ComponentFactory.NVM<?> defaultEditor(Col c, DataTypes d) {
		ComponentFactory.NVM<?> res = defaultEditor(c);
		if (res == null) {
			res = defaultEditor(d);
		}
		if (res == null)
			UIHelper.logger.logWarning("Editor not found for " + c + "|" + d, null);
		return res;
	}

	public static ComponentFactory.NVM<?> defaultEditor(DataTypes d) {
		switch (d) {
		case DATE:
			return new ComponentFactory.VJDateChooser();
		default:
			break;
		}
		return null;
	}
	public static ComponentFactory.NVM<?> defaultEditor(Col c) {
		return null;
	}




	static class DatabaseForm extends Form {

		protected final List<DataTypes> types;
		protected final List<Col> mandatoryCols;

		public DatabaseForm(List<Col> columns, List<DataTypes> columnTypes, List<Col> mandatoryColumns) {
			super(columns);
			types = Collections.unmodifiableList(columnTypes);
			mandatoryCols = Collections.unmodifiableList(mandatoryColumns);
		}

		public void fillWithDefaults() {
			// types is read at the same index as the form's columns, so it needs an entry for each
			// column; a slot that already has an editor is kept.
			for (int i = 0; i < size(); i++) {
				Col c = cols.get(i);
				if (get(i) == null) {
					put(c, defaultEditor(c, types.get(i)));
				}
			}
		}

		public Col firstUnsetMandatoryColumn() {
			// Mandatory columns are checked in list order, so the first one with a null value is
			// returned.
			for (Col c : mandatoryCols)
				if (getValue(c) == null)
					return c;
			return null;
		}

	}
}
