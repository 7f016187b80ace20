/*
 * Checks the connect dialog end to end. An address that cannot connect must bring the dialog back
 * with the failure text. A second, working address must build the six tabs, save the location and
 * leave the schema at version 12.
 */
package org.dorbeza.feelingbetter;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.junit.jupiter.api.Test;

class FeelingBetterTest {

	/**
	 * Records the dialog's first label, which on a retry is the problem text, then types the
	 * address in the first text field and presses OK.
	 */
	private static void typeAndConnect(JDialog d, String url, List<String> firstLines) {
		firstLines.add(find(d, JLabel.class, l -> true).getText());
		find(d, JTextField.class, f -> true).setText(url);
		button(d, "OK").doClick();
	}

	@Test
	void connectDialogSaysWhyItFailedAsksAgainThenBuildsTheSixTabs() throws Exception {
		MainWindowCreator mwc = mainWindow();
		JTabbedPane tabs = find(mwc.getMainWindow(), JTabbedPane.class, t -> true);
		Component before = tabs.getComponentAt(0);
		List<String> firstLines = new ArrayList<>();
		// The first try goes to a closed port, the second, asked again, to the test database.
		whenDialog(d -> true, d -> {
			// The answer to the second dialog is registered before OK is pressed on the first,
			// because the retry dialog opens from within that click.
			whenDialog(again -> again != d, again -> typeAndConnect(again, URL, firstLines));
			typeAndConnect(d, "jdbc:mysql://localhost:1", firstLines);
		});
		onEdt(() -> FeelingBetter.showConnectDialog(mwc, null));
		// Comparing with the first tab captured earlier proves that this connection rebuilt the
		// tabs, rather than leaving those made by mainWindow.
		await("the six new tabs", () -> tabs.getTabCount() == 6 && tabs.getComponentAt(0) != before);
		// Index 1 holds the second dialog's first label.
		assertTrue(firstLines.get(1).startsWith("Connexion impossible"), firstLines.toString());
		assertEquals("Avancé", tabs.getTitleAt(5));
		assertEquals(URL, Config.getString(C.dbLocation, null));
		assertEquals(12, ((Number) value("SELECT version FROM feelingversion")).intValue());
	}
}
