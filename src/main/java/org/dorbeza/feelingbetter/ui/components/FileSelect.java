/*
 * A file picker row: a text field holding a path, a browse button that writes the chosen file's
 * absolute path into the field, and an open button that hands the field's text to the desktop. The
 * component listens to the field's "value" property. On each change it enables the open button
 * only when the new value is non-null, then re-fires the event from itself, so listeners here see
 * typed edits and browse choices alike.
 */
package org.dorbeza.feelingbetter.ui.components;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.dorbeza.feelingbetter.ui.generic.UserInputFields;

public class FileSelect extends Box implements UserInputFields.UserInput, ComponentFactory.NVMC<String>,
		PropertyChangeListener {

	/**
	 * Each constant wraps an extension filter that the constructor installs on the chooser.
	 */
	public enum Filter {
		IMG(new FileNameExtensionFilter("PNG, JPG & GIF Images", "png", "jpg", "gif")),
		DOC(new FileNameExtensionFilter("Documents", "txt", "doc", "docx", "odt", "xls", "xlsx", "ods", "csv")),
		TAB(new FileNameExtensionFilter("Tableaux", "xls", "xlsx", "ods", "csv"));

		private FileNameExtensionFilter ff;

		private Filter(FileNameExtensionFilter ff) {
			this.ff = ff;
		}

		public FileNameExtensionFilter getFF() {
			return ff;
		}
	}

	ComponentFactory.VJTextField jtf;
	JFileChooser chooser = new JFileChooser();
	JButton bp;
	private JButton bo;

	public FileSelect(Filter f) {
		super(BoxLayout.LINE_AXIS);
		// A null Filter leaves the chooser with its default filtering.
		if (f != null) {
			chooser.setFileFilter(f.getFF());
		}
		jtf = new ComponentFactory.VJTextField(20);
		jtf.addPropertyChangeListener("value", this);
		bp = new JButton("Parcourir...");
		bp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int returnVal = chooser.showOpenDialog(bp);
				// Only an approved choice writes the field, through setValue, which also triggers
				// propertyChange; cancel or error leaves the field unchanged.
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					setValue(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		bo = new JButton(Icons.app_open.menuIco());
		bo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// Opens the field's raw text rather than getValue; an IOException is only
					// logged.
					Desktop.getDesktop().open(new File(jtf.getText()));
				} catch (IOException ioe) {
					UIHelper.logger.logError("", ioe);
				}
			}
		});
		// Stays disabled until propertyChange reports a non-null value.
		bo.setEnabled(false);
		add(jtf);
		add(bp);
		add(bo);
	}

	@Override
	public String getValue() {
		return jtf.getValue();
	}

	@Override
	public void setValue(String o) {
		jtf.setValue(o);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		bo.setEnabled(evt.getNewValue() != null);
		// Re-fires with the same property name and values so listeners registered on this
		// component are notified.
		firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
	}

}
