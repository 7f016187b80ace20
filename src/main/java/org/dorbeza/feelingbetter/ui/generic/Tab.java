package org.dorbeza.feelingbetter.ui.generic;

/**
 * A main window tab, told when it is selected or left.
 */
public interface Tab {
	public void select();
	public void deselect();
}
