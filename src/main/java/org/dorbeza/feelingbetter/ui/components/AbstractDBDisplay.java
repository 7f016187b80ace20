package org.dorbeza.feelingbetter.ui.components;

import javax.swing.Box;
import javax.swing.BoxLayout;

import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.tabs.AutoGenSubTab;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;

/**
 * Top level class to display and modify a DB tuple which is the result of some query.
 * Implement QueryTableListener to be notified when the specific tables have changed
 * (silently, without the frame being active).
 */
public abstract class AbstractDBDisplay <E extends AutoGenIF> extends Box implements
	AutoGenSubTab<E>, ComponentFactory.InitialUpdate, TableView.QueryTableListener {

	/** Current displayed data */
	protected E value;

	/** Display might not be initialized at startup in case it is not selected */
	protected boolean initialized = false;

	/**
	 * @param listenTo The {@link TableView}s whose modification will trigger an update of the display
	 */
	public AbstractDBDisplay(TableView...listenTo) {
		this(BoxLayout.PAGE_AXIS, listenTo);
	}
	/**
	 * @param listenTo The {@link TableView}s whose modification will trigger an update of the display
	 */
	public AbstractDBDisplay(int axis, TableView...listenTo) {
		super(axis);
		// This display is registered with each TableView while still under construction, so events
		// can arrive before subclass fields are set.
		for (TableView t : listenTo)
			t.addQueryTableListener(this);
	}

	@Override
	public void deselect() { }

	@Override
	public void select(E newValue) {
		// The UI is built lazily on first selection, so createUI must run before
		// updateFieldsFromValue can fill any field.
		if (!initialized)
			initialUpdate();
		this.value = newValue;
		updateFieldsFromValue();
	}

	@Override
	public void tableChanged(TableView.QueryTableEvent e) {
		// Table changes arriving before the first selection are dropped: no fields exist yet and
		// value may still be null.
		if (!initialized)
			return;
		updateFieldsFromValue();
	}

	/** Updates the displayed fields from the current value */
	protected abstract void updateFieldsFromValue();

	@Override
	public void initialUpdate() {
		// The flag is set before createUI, so a createUI that triggers select or tableChanged does
		// not run initialUpdate a second time.
		initialized = true;
		createUI();
	}

	/** Create UI elements (initial layout), called once at initialization */
	protected abstract void createUI();
}
