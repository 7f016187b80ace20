package org.dorbeza.feelingbetter;

import static org.dorbeza.feelingbetter.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTabbedPane;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.Config.C;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.junit.jupiter.api.Test;

class FeelingBetterTest {

	@Test
	void connectDialogConnectsAndBuildsTheSixTabs() throws Exception {
		connect();
		MainWindowCreator[] mwc = new MainWindowCreator[1];
		onEdt(() -> {
			mwc[0] = new MainWindowCreator();
			mwc[0].getMainWindow().setVisible(true);
		});
		answer("OK");
		onEdt(() -> FeelingBetter.showConnectDialog(mwc[0], null));
		JTabbedPane tabs = find(mwc[0].getMainWindow(), JTabbedPane.class, t -> true);
		await("the six tabs", () -> tabs.getTabCount() == 6);
		assertEquals("Avancé", tabs.getTitleAt(5));
		assertEquals(URL, Config.getString(C.dbLocation, null));
		assertEquals(12, ((Number) value("SELECT version FROM feelingversion")).intValue());
		onEdt(() -> mwc[0].getMainWindow().dispose());
	}
}
