/*
 * Base Swing action that stores the optional name, menu icon, tooltip and mnemonic given to it,
 * skipping each one passed as null or -1.
 */
package org.dorbeza.feelingbetter.ui.generic;

import javax.swing.AbstractAction;

public abstract class MyAbstractAction extends AbstractAction {

    public MyAbstractAction(String text, GenericIcons icon, String desc, int mnem) {
        this(text, icon, desc, mnem, true);
    }

    public MyAbstractAction(String text, GenericIcons icon, String desc, int mnem, boolean enabled) {
        super();
        this.enabled = enabled; // the 'setEnabled' method will automatically call the notifications

        if (text != null) putValue(NAME, text);
        if (icon != null) putValue(SMALL_ICON, icon.menuIco());
        if (desc != null) putValue(SHORT_DESCRIPTION, desc == null ? text : desc);
        // -1 is the value that means no mnemonic.
        if (mnem != -1) putValue(MNEMONIC_KEY, mnem);
    }
}
