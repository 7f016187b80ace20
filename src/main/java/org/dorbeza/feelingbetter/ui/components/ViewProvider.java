/*
 * Declares one method for objects that supply a Swing component to place in a layout.
 */
package org.dorbeza.feelingbetter.ui.components;

import javax.swing.JComponent;

public interface ViewProvider {

	public JComponent getView();

}
