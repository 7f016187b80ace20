/*
 * A lazily built edit panel that stacks a scrollable table form above a row of update and insert
 * buttons. The constructors only build the form and take its two actions from it. The scroll pane
 * and buttons are added by initialUpdate, which runs on the first select if nothing called it
 * before. Each select then loads the given entity into the form. The nested variant uses a form
 * over two entities, and on select it reads the linked entity through a foreign column before
 * loading both.
 */
package org.dorbeza.feelingbetter.tabs;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.components.MultiTableForm;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class AutoGenEditTab<E extends AutoGenIF> extends Box implements AutoGenSubTab<E>,
		ComponentFactory.InitialUpdate {

	protected boolean initialized = false;

	protected TableForm<E> form;
	protected Action updateAction;
	protected Action insertAction;

	protected Icons updateIcon, insertIcon;

	/**
	 * default icons
	 * 
	 * @param toUpdate
	 */
	public AutoGenEditTab(E toUpdate) {
		this(toUpdate, null, null);
	}

	/**
	 * custom buttons icons
	 * 
	 * @param toUpdate
	 * @param update
	 * @param insert
	 */
	public AutoGenEditTab(E toUpdate, Icons update, Icons insert) {
		this(new TableForm<E>(toUpdate), update, insert);
	}

	/**
	 * Multi-form version
	 * 
	 * @param form
	 * @param update
	 * @param insert
	 */
	protected AutoGenEditTab(TableForm<E> form, Icons update, Icons insert) {
		super(BoxLayout.PAGE_AXIS);
		this.form = form;
		// A null icon falls back to Icons.app_edit here and to Icons.app_add on the next line, so
		// the one-argument constructor always gets these defaults.
		updateAction = form.setUpdateAction(update != null ? update : Icons.app_edit, -1);
		insertAction = form.setInsertAction(insert != null ? insert : Icons.app_add, -1, false);
	}

	private void createUI() {

		form.fillWithDefault();
		form.initialUpdate();
		add(new JScrollPane(form.getPanel()));
		add(UIHelper.createHBox(Box.createHorizontalGlue(), new JButton(updateAction), new JButton(insertAction)));
	}

	@Override
	public void select(E toUpdate) {
		// The first select builds the UI here when the component factory has not already called
		// initialUpdate, so the form exists before setToUpdate runs.
		if (!initialized) {
			initialUpdate();
		}
		form.setToUpdate(toUpdate);
	}

	@Override
	public void deselect() {
	}

	@Override
	public void initialUpdate() {
		initialized = true;
		createUI();
	}

	public static class AutoGenMultiEditTab<EMB extends AutoGenIF, F extends AutoGenIF> extends AutoGenEditTab<F> {

		/**
		 * This column is used on f to find the embedded entity that is shown alongside it.
		 */
		private Col foreignEinF;

		/**
		 * multi table version
		 * 
		 * @param foreignEinF
		 * @param embToUpdate
		 * @param toUpdate
		 * @param update
		 * @param insert
		 */
		public AutoGenMultiEditTab(Col foreignEinF, EMB embToUpdate, F toUpdate, Icons update, Icons insert) {
			super(new MultiTableForm(embToUpdate, toUpdate), update, insert);
			this.foreignEinF = foreignEinF;
		}

		@Override
		public void select(F f) {
			if (!initialized) {
				initialUpdate();
			}
			// The cast to EMB is unchecked, so a foreign column that yields a different type only
			// fails later, inside the form.
			EMB e = (EMB) f.getForeign(foreignEinF);
			((MultiTableForm) form).setToUpdate(e, f);
		}
	}
}
