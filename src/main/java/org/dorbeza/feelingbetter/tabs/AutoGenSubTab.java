package org.dorbeza.feelingbetter.tabs;

import org.dorbeza.feelingbetter.model.AutoGenIF;

/**
 * Contract for a sub-tab that shows or edits one record of type E.
 */
public interface AutoGenSubTab<E extends AutoGenIF> {

	/**
	 * the called tab is about to be selected
	 * 
	 * @param e
	 */
	public void select(E e);

	/**
	 * the called tab is about to be deselected
	 */
	public void deselect();
}
