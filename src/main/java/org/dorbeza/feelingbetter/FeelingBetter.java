/*
 * Starts the program and runs its connection loop. main installs the logger and any configured
 * look and feel, then builds and shows the main window on the Swing thread and opens the connect
 * dialog. showConnectDialog calls itself with the error text after each failed connection. It
 * saves the entered location, user and password to Config only after a success, then tells the
 * main window it is connected. commonInit does the same setup from the saved settings without any
 * window, and close and exit save a changed configuration, close the database and then close the
 * logger.
 */
package org.dorbeza.feelingbetter;

import java.awt.GridLayout;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Starts the program: logger, look and feel, main window, then the connection to the database.
 */
public class FeelingBetter {

	/**
	 * Turned on with -Dfeelingbetter.debug=true.
	 */
	public static boolean DEBUG = Boolean.getBoolean("feelingbetter.debug");

	/**
	 * Used when Config has no dbLocation, both in the connect dialog and in commonInit; it names
	 * the server only, with no catalog.
	 */
	public static final String DEFAULT_DB_LOCATION = "jdbc:mysql://localhost:3306";

	public static void main(String[] args) {
		UIHelper.setLogger(new JULLogger("org.dorbeza.feelingbetter"));
		String skin = Config.getString(C.skin, null);
		if (skin != null) {
			try {
				UIManager.setLookAndFeel(skin);
			} catch (Exception e) {
				UIHelper.logger.logWarning("Cannot apply look and feel " + skin, e);
			}
		}
		// The window is built and the dialog opened on the event dispatch thread, as Swing
		// requires; main returns right after queuing this.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainWindowCreator mwc = new MainWindowCreator();
				mwc.getMainWindow().setVisible(true);
				showConnectDialog(mwc, null);
			}
		});
	}

	/**
	 * Asks where the database is and connects to it, until it succeeds or the user gives up.
	 * @param problem why the previous try failed, or null
	 */
	public static void showConnectDialog(MainWindowCreator mwc, String problem) {
		JTextField location = new JTextField(Config.getString(C.dbLocation, DEFAULT_DB_LOCATION), 30);
		JTextField user = new JTextField(Config.getString(C.dbUserName, ""));
		JPasswordField password = new JPasswordField(Config.getString(C.dbPassword, ""));
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel("Adresse de la base (jdbc:mysql://hôte:port)"));
		panel.add(location);
		panel.add(new JLabel("Utilisateur"));
		panel.add(user);
		panel.add(new JLabel("Mot de passe"));
		panel.add(password);
		// On a retry the problem text is shown above the fields, as a two-element message array;
		// on the first try the panel is shown alone.
		Object message = problem == null ? panel : new Object[] { problem, panel };
		if (NarrowOptionPane.showConfirmDialog(mwc.getMainWindow(), message, "Connexion à la base",
				NarrowOptionPane.OK_CANCEL_OPTION) != NarrowOptionPane.OK_OPTION) {
			// Cancelling quits the program only while no connection exists; with a database
			// already connected, the dialog just closes and that connection stays.
			if (DatabaseHelper.get() == null) exit(0);
			return;
		}
		// The password comes back as a char array and is turned into a String because connect and
		// Config take Strings.
		String pw = new String(password.getPassword());
		try {
			DatabaseHelper.connect(location.getText(), user.getText(), pw, false);
		} catch (SQLException e) {
			UIHelper.logger.logWarning("Connection failed", e);
			// Each failure opens a new dialog, recursively, showing the error message. The fields
			// are filled again from Config, which this failure did not change, so they show the
			// last saved values rather than what was just typed.
			showConnectDialog(mwc, "Connexion impossible : " + e.getMessage());
			return;
		}
		// Settings are saved only once connect has returned without error, so a failing address
		// never replaces the stored one.
		Config.put(C.dbLocation, location.getText());
		Config.put(C.dbUserName, user.getText());
		Config.put(C.dbPassword, pw);
		mwc.connected();
	}

	/**
	 * What the standalone dialogs need before they query: logger, configuration and database.
	 */
	public static void commonInit() throws SQLException {
		UIHelper.setLogger(new JULLogger("org.dorbeza.feelingbetter"));
		Config.load();
		DatabaseHelper.connect(Config.getString(C.dbLocation, DEFAULT_DB_LOCATION),
				Config.getString(C.dbUserName, ""), Config.getString(C.dbPassword, ""), false);
	}

	/**
	 * Saves the configuration if it changed, closes the database and the logger.
	 */
	public static void close() {
		// The configuration is saved only when Config.load() returns true and isModified reports a
		// change.
		if (Config.load() && Config.isModified()) Config.save();
		try {
			// A RuntimeException while closing is logged so that the logger is still closed and,
			// in exit, System.exit still runs.
			if (DatabaseHelper.get() != null) DatabaseHelper.get().close();
		} catch (RuntimeException e) {
			UIHelper.logger.logWarning("Closing the database failed", e);
		}
		if (UIHelper.logger != null) UIHelper.logger.close();
	}

	/**
	 * Runs close before System.exit so the configuration and the log are written out first; status
	 * is the process exit code.
	 */
	public static void exit(int status) {
		close();
		System.exit(status);
	}
}
