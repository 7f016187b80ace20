package org.dorbeza.feelingbetter.ui.generic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.components.DBForm;
import org.dorbeza.feelingbetter.ui.components.FilterComboBox;
import org.gjt.sp.jedit.gui.VariableGridLayout;

import com.toedter.calendar.JDateChooser;

/**
 * Non-modal dialog showing one row per field (icon and label, then the field), with a validate and
 * a cancel button. Both buttons hand the values of all fields, in order, to their Action.
 */
@SuppressWarnings("serial")
public class UserInputFields extends JDialog {

	public interface Action {
		/**
		 * @param values one value per field, in the order of the fields
		 * @return true to close the dialog, false to keep it open
		 */
		boolean act(JFrame parent, Object[] values);
	}

	/** Field whose getValue() gives the value handed to the Actions. */
	public interface UserInput {
		Object getValue();
	}

	private final Component[] fields;
	private final JFrame frame;
	private final Action cancelAction;

	/**
	 * @param columns number of icon-label/field pairs side by side on each line
	 * @param cancel may be null: cancelling then only closes the dialog
	 */
	public UserInputFields(Window parent, String title, Icons[] icons, String[] labels, Component[] fields,
			int columns, String okText, String cancelText, final Action ok, Action cancel) {
		super(parent, title, Dialog.ModalityType.MODELESS);
		this.fields = fields;
		this.frame = parent instanceof JFrame ? (JFrame) parent : null;
		this.cancelAction = cancel;

		JPanel form = new JPanel(new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS,
				2 * Math.max(1, columns), DBForm.FORM_GAP, DBForm.FORM_GAP));
		form.setBorder(BorderFactory.createEmptyBorder(DBForm.FORM_GAP, DBForm.FORM_GAP, DBForm.FORM_GAP,
				DBForm.FORM_GAP));
		for (int i = 0; i < fields.length; i++) {
			// An empty icon keeps the labels of rows without icon aligned with the others.
			Icon icon = icons != null && icons[i] != null ? icons[i].menuIco() : Icons.emptyMenuIco();
			form.add(new JLabel(labels[i], icon, SwingConstants.LEADING));
			form.add(fields[i]);
		}

		JButton okButton = new JButton(okText, Icons.app_ok.menuIco());
		okButton.addActionListener(e -> {
			if (ok.act(frame, getValues())) {
				dispose();
			}
		});
		JButton cancelButton = new JButton(cancelText, Icons.app_cancel.menuIco());
		cancelButton.addActionListener(e -> cancel());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		buttons.add(okButton);
		buttons.add(cancelButton);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		JScrollPane scroll = new JScrollPane(form, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);
		add(buttons, BorderLayout.PAGE_END);
		pack();
		// On a small screen the fields scroll instead of the dialog going past the screen.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (getHeight() > screen.height) {
			setSize(getWidth() + scroll.getVerticalScrollBar().getPreferredSize().width, screen.height);
		}
		setLocationRelativeTo(parent);
	}

	private void cancel() {
		if (cancelAction == null || cancelAction.act(frame, getValues())) {
			dispose();
		}
	}

	private Object[] getValues() {
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = valueOf(fields[i]);
		}
		return values;
	}

	/**
	 * A FilterComboBox gives its selected KeyValuePair, not its id. Project fields give getValue(),
	 * where an empty text is null.
	 */
	private static Object valueOf(Component field) {
		if (field instanceof FilterComboBox) {
			return ((FilterComboBox) field).getSelectedItem();
		} else if (field instanceof UserInput) {
			return ((UserInput) field).getValue();
		} else if (field instanceof ComponentFactory.ValueModel) {
			return ((ComponentFactory.ValueModel<?>) field).getValue();
		} else if (field instanceof JTextComponent) {
			return ((JTextComponent) field).getText();
		} else if (field instanceof AbstractButton) {
			return ((AbstractButton) field).isSelected();
		} else if (field instanceof JComboBox) {
			return ((JComboBox<?>) field).getSelectedItem();
		} else if (field instanceof JSpinner) {
			return ((JSpinner) field).getValue();
		} else if (field instanceof JDateChooser) {
			return ((JDateChooser) field).getDate();
		}
		return null;
	}
}
