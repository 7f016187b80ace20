package org.dorbeza.feelingbetter.ui.generic;

import javax.swing.ImageIcon;

/**
 * Gives an icon in two forms, one for buttons and one for menus.
 */
public interface GenericIcons {
	public ImageIcon buttonIco();
	public ImageIcon menuIco();
}
