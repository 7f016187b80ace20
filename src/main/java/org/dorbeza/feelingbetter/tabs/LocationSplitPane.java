/*
 * Builds the same split layout as the tenant view, but for Location records. Its details pane has
 * only a disabled summary tab and an edit tab. Unlike the tenant pane, expandDetails applies the
 * divider position and weight on every call, not only on the first show.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.dorbeza.feelingbetter.model.autogen.Location;
import org.dorbeza.feelingbetter.ui.Icons;

public class LocationSplitPane implements SplitPane<Location> {

	private JSplitPane split;
	private LocationDetails details = new LocationDetails();

	public LocationSplitPane() {
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		split.setOneTouchExpandable(true);
		split.setContinuousLayout(true);

		split.setRightComponent(details);
		split.getRightComponent().setVisible(false);
	}

	@Override
	public JSplitPane getSplit() {
		return split;
	}

	@Override
	public void setLeftComponent(Component comp) {
		split.setLeftComponent(comp);
	}

	@Override
	public void expandDetails(Location lastSelected) {
		for (int i = 0; i < details.getTabCount(); i++) {
			Component c = details.getComponentAt(i);
			// The cast is unchecked; each AutoGenSubTab in this pane receives the Location
			// directly.
			if (c instanceof AutoGenSubTab)
				((AutoGenSubTab<Location>) c).select(lastSelected);
		}
		// Because there is no visibility check here, every expand puts the divider back at 300
		// pixels, even if the user had moved it.
		split.getRightComponent().setVisible(true);

		split.setDividerLocation(300);
		split.setResizeWeight(1);
	}

	@Override
	public void collapseDetails() {
		split.getRightComponent().setVisible(false);

		split.setDividerLocation(1.0);
		split.setResizeWeight(0.0);
	}

	@Override
	public void select(String title) {
		details.setSelectedIndex(details.indexOfTab(title));
	}

	private static class LocationDetails extends JTabbedPane {

		private JComponent dResume;
		private JComponent dEdit;

		public LocationDetails() {
			super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
			initDetails();
		}

		private void initDetails() {
			dResume = new JPanel();
			dEdit = new AutoGenEditTab<Location>(new Location(), Icons.location_edit,
					Icons.location_add);

			JTabbedPane details = this;

			details.addTab(" Résumé", Icons.personne_info.buttonIco(), dResume);
			// The summary tab is an empty panel and is disabled, leaving the edit tab as the only
			// usable one.
			details.setEnabledAt(0, false);
			details.addTab(" Éditer", Icons.facture_edit.buttonIco(), dEdit,
					"Editer les caractéristiques de l'élève.");
			// The edit tab is the one shown when the details open.
			details.setSelectedComponent(dEdit);
		}
	}
}
