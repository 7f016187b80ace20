package org.dorbeza.feelingbetter.ui.generic;

/**
 * This class should group all the common functionality of all our various actions.
 */
public abstract class GenericAbstractAction<T> extends MyAbstractAction {
    /**
     * The object the action works on. It may be null until setSource is called.
     */
    protected T source;

    public GenericAbstractAction() {
        this(null);
    }

    public GenericAbstractAction(T source) {
        // Null text, icon and description leave those properties unset, and -1 means no mnemonic.
        this(source, null, null, null, -1);
    }

    public GenericAbstractAction(T source, String text, GenericIcons icon, String desc, int mnemonic) {
        super(text, icon, desc, mnemonic);
        this.source = source;
    }

    public void setSource(T source){
        this.source = source;
    }

}
