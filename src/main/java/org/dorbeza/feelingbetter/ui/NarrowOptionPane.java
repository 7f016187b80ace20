/*
 * Option dialogs built on JOptionPane, with text wrapped at Dialogs.LINE_LENGTH characters per
 * line. Each static method builds a pane and hands it to show, which runs the modal dialog and
 * disposes it. The method then reads the pane's value: showOptionDialog turns it into an option
 * index or CLOSED_OPTION, and showInputDialog into the typed text or null.
 */
package org.dorbeza.feelingbetter.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * JOptionPane whose text messages are wrapped at Dialogs.LINE_LENGTH characters.
 */
@SuppressWarnings("serial")
public class NarrowOptionPane extends JOptionPane {

	private NarrowOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options, Object initialValue) {
		// A StringBuilder message is turned into its text first, so that it is shown as wrapped
		// text.
		super(message instanceof StringBuilder ? message.toString() : message, messageType, optionType, icon, options, initialValue);
	}

	@Override
	public int getMaxCharactersPerLineCount() {
		return Dialogs.LINE_LENGTH;
	}

	private static NarrowOptionPane show(NarrowOptionPane pane, Component parent, String title) {
		JDialog dialog = pane.createDialog(parent, title);
		// The initial value is selected before showing so that it has focus; setVisible blocks
		// until the modal dialog closes.
		pane.selectInitialValue();
		dialog.setVisible(true);
		dialog.dispose();
		return pane;
	}

	public static void showMessageDialog(Component parent, Object message) {
		showMessageDialog(parent, message, "Message", INFORMATION_MESSAGE);
	}

	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		show(new NarrowOptionPane(message, messageType, DEFAULT_OPTION, null, null, null), parent, title);
	}

	public static int showConfirmDialog(Component parent, Object message) {
		return showConfirmDialog(parent, message, "Choisissez une option", YES_NO_CANCEL_OPTION, QUESTION_MESSAGE);
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
		return showConfirmDialog(parent, message, title, optionType, QUESTION_MESSAGE);
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
		return showOptionDialog(parent, message, title, optionType, messageType, null, null, null);
	}

	public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
			Icon icon, Object[] options, Object initialValue) {
		Object value = show(new NarrowOptionPane(message, messageType, optionType, icon, options, initialValue), parent, title).getValue();
		// A null value means the dialog was closed without a choice.
		if (value == null) return CLOSED_OPTION;
		// Without custom options the value is the Integer of the pressed button, such as
		// OK_OPTION. With custom options the index of the matching one is returned, for example 1
		// for the second of three.
		if (options == null) return value instanceof Integer ? (Integer) value : CLOSED_OPTION;
		for (int i = 0; i < options.length; i++)
			if (options[i].equals(value)) return i;
		return CLOSED_OPTION;
	}

	public static String showInputDialog(Component parent, Object message) {
		NarrowOptionPane pane = new NarrowOptionPane(message, QUESTION_MESSAGE, OK_CANCEL_OPTION, null, null, null);
		pane.setWantsInput(true);
		Object value = show(pane, parent, "Saisie").getInputValue();
		// UNINITIALIZED_VALUE means no input was committed, as after Cancel or closing, and
		// callers then get null.
		return value == UNINITIALIZED_VALUE ? null : (String) value;
	}
}
