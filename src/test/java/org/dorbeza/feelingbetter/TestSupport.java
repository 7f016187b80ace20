package org.dorbeza.feelingbetter;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.tabs.EleveTab;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * What the tests share: one database made anew for the whole run, the main window, waits for the
 * queries that run off the Swing thread, and answers to modal dialogs.
 */
public class TestSupport {
	public static final String URL = System.getProperty("test.db.url", "jdbc:mysql://localhost:3306");
	public static final String USER = "feeling", PASSWORD = "feeling", CATALOG = "feelingbetter";

	private static MainWindowCreator mwc;

	/** Drops the catalog once per run, then connects as the program does, which creates it. */
	public static synchronized void connect() throws SQLException {
		if (DatabaseHelper.get() != null) return;
		UIHelper.setLogger(new JULLogger("test"));
		try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + CATALOG);
		}
		Config.put(C.dbLocation, URL);
		DatabaseHelper.connect(URL, USER, PASSWORD, false);
	}

	/**
	 * The main window, connected and with its tabs, built once. The Élèves search, which another
	 * test may have left filled, is emptied so that the list shows everyone.
	 */
	public static synchronized MainWindowCreator mainWindow() throws Exception {
		connect();
		if (mwc == null) {
			onEdt(() -> {
				mwc = new MainWindowCreator();
				mwc.getMainWindow().setVisible(true);
				mwc.connected();
			});
			flushEdt();
		}
		onEdt(() -> find(find(find(mwc.getMainWindow(), EleveTab.class, x -> true), JToolBar.class, x -> true),
				JTextField.class, x -> true).setText(""));
		return mwc;
	}

	public static void onEdt(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeAndWait(r);
	}

	public static void flushEdt() throws Exception {
		onEdt(() -> {});
	}

	/** Waits up to ten seconds for the condition, checked on the Swing thread. */
	public static void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		boolean[] ok = new boolean[1];
		while (System.currentTimeMillis() < end) {
			onEdt(() -> ok[0] = condition.getAsBoolean());
			if (ok[0]) return;
			Thread.sleep(100);
		}
		fail("Timed out waiting for " + what);
	}

	/** Rows of a query, read on a connection of its own, so only committed data shows. */
	public static List<Object[]> rows(String sql, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL + "/" + CATALOG, USER, PASSWORD);
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			List<Object[]> res = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
					res.add(row);
				}
			}
			return res;
		}
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql, Object... params) throws SQLException {
		List<Object[]> r = rows(sql, params);
		return r.isEmpty() ? null : r.get(0)[0];
	}

	/** Runs a statement on a connection of its own and returns the generated key, if any. */
	public static Integer exec(String sql, Object... params) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL + "/" + CATALOG, USER, PASSWORD);
				PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getInt(1) : null;
			}
		}
	}

	/**
	 * Once a dialog showing the given text in a button appears, clicks that button. Runs in the
	 * background, so call it before the action that opens the dialog. The returned list receives
	 * the dialog.
	 */
	public static List<JDialog> answer(String buttonText) {
		return whenDialog(d -> find(d, AbstractButton.class, b -> buttonText.equals(b.getText())) != null,
				d -> find(d, AbstractButton.class, b -> buttonText.equals(b.getText())).doClick());
	}

	/** Runs the action on the Swing thread for the first showing dialog that matches. */
	public static List<JDialog> whenDialog(Predicate<JDialog> matches, java.util.function.Consumer<JDialog> action) {
		List<JDialog> seen = new ArrayList<>();
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end && seen.isEmpty()) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing() && matches.test((JDialog) w)) {
								seen.add((JDialog) w);
								action.accept((JDialog) w);
								return;
							}
					});
					Thread.sleep(100);
				} catch (Exception e) {
					return;
				}
			}
		}, "dialog answer");
		t.setDaemon(true);
		t.start();
		return seen;
	}

	/** The first component of the type under the container that matches, depth first. */
	public static <T> T find(Container root, Class<T> type, Predicate<T> matches) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && matches.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, matches);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Whether the program's recovery dialog is showing. */
	public static boolean errorDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "Récupération d'erreur".equals(((JDialog) w).getTitle())) return true;
		return false;
	}

	/** The button with the given text under the container. */
	public static AbstractButton button(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null) fail("No button " + text);
		return b;
	}
}
