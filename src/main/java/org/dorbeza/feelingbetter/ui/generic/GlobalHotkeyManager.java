package org.dorbeza.feelingbetter.ui.generic;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * Application-wide shortcuts: a key pressed anywhere whose KeyStroke is in the InputMap runs the
 * enabled Action bound to it in the ActionMap, and the key event goes no further.
 */
public class GlobalHotkeyManager {

	private static GlobalHotkeyManager instance;

	private final InputMap inputMap = new InputMap();
	private final ActionMap actionMap = new ActionMap();

	private GlobalHotkeyManager() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this::dispatch);
	}

	public static synchronized GlobalHotkeyManager getInstance() {
		if (instance == null) {
			instance = new GlobalHotkeyManager();
		}
		return instance;
	}

	public InputMap getInputMap() {
		return inputMap;
	}

	public ActionMap getActionMap() {
		return actionMap;
	}

	private boolean dispatch(KeyEvent e) {
		if (e.getID() != KeyEvent.KEY_PRESSED) {
			return false;
		}
		Object key = inputMap.get(KeyStroke.getKeyStrokeForEvent(e));
		Action action = key == null ? null : actionMap.get(key);
		if (action == null || !action.isEnabled()) {
			return false;
		}
		action.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, null));
		e.consume();
		return true;
	}
}
