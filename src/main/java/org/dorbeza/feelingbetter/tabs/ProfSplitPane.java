/*
 * Wraps a horizontal split: the caller supplies the left side, and the right side is a tabbed
 * details panel for one professor. The details stay hidden until expandDetails, which passes the
 * professor to every tab that is an AutoGenSubTab and then reveals the panel. collapseDetails
 * hides the panel again and gives the width back to the left side.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.dorbeza.feelingbetter.model.autogen.Professeur;
import org.dorbeza.feelingbetter.ui.Icons;

public class ProfSplitPane implements SplitPane<Professeur> {

	private JSplitPane split;
	private ProfDetails details;

	public ProfSplitPane() {
		details = new ProfDetails();
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		split.setOneTouchExpandable(true);
		split.setContinuousLayout(true);
		split.setRightComponent(details);
		// The details start hidden, until a professor is expanded.
		split.getRightComponent().setVisible(false);
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.tabs.SplitPane#getSplit()
	 */
	@Override
	public JSplitPane getSplit() {
		return split;
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.tabs.SplitPane#setLeftComponent(java.awt.Component)
	 */
	@Override
	public void setLeftComponent(Component comp) {
		split.setLeftComponent(comp);
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.tabs.SplitPane#select(java.lang.String)
	 */
	@Override
	public void select(String title) {
		// Picks the tab whose title equals the given title.
		details.setSelectedIndex(details.indexOfTab(title));
	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.tabs.SplitPane#expandDetails(org.dorbeza.feelingbetter.model.AutoGenIF)
	 */
	@Override
	public void expandDetails(Professeur lastSelected) {
		// Send to all subtabs

		for (int i = 0; i < details.getTabCount(); i++) {
			Component c = details.getComponentAt(i);
			if (c instanceof AutoGenSubTab) {
				((AutoGenSubTab) c).select(lastSelected);
			}
		}
		split.getRightComponent().setVisible(true);
		// Places the divider 300 pixels from the left edge.
		split.setDividerLocation(300);
		split.setResizeWeight(1.0);// resize on Frame resize : right has priority

	}

	/* (non-Javadoc)
	 * @see org.dorbeza.feelingbetter.tabs.SplitPane#collapseDetails()
	 */
	@Override
	public void collapseDetails() {
		split.getRightComponent().setVisible(false);
		// The proportional value 1.0 moves the divider to the far right.
		split.setDividerLocation(1.0);
		split.setResizeWeight(0.0);// resize on Frame resize : left has priority
	}

	/**
	 * Four tabs. The first three are disabled empty panels; only the edit tab is enabled, and it
	 * starts selected.
	 */
	private static class ProfDetails extends JTabbedPane {
		private JComponent dResume;
		private JComponent dCours;
		private JComponent dPaiements;
		private JComponent dEdit;

		public ProfDetails() {
			super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
			initDetails();
		}

		private void initDetails() {
			dResume = new JPanel();
			dCours = new JPanel();
			dPaiements = new JPanel();
			dEdit = new AutoGenEditTab<Professeur>(new Professeur());

			JTabbedPane details = this;
			details.addTab(" Résumé", Icons.personne_info.buttonIco(), dResume);
			// Tabs are disabled by index right after they are added, so indices 0 to 2 are the
			// Résumé, Cours and Paye tabs.
			details.setEnabledAt(0, false);
			details.addTab(" Cours", Icons.cours.buttonIco(), dCours, "Cours donnés");
			details.setEnabledAt(1, false);
			details.addTab(" Paye", Icons.paiement.buttonIco(), dPaiements,
				"Voir les cours  en attente de paiement, générer des factures.");
			details.setEnabledAt(2, false);
			details.addTab(" Éditer", Icons.facture_edit.buttonIco(), dEdit, "Editer les caractéristiques de l'élève.");
			details.setSelectedComponent(dEdit);

		}

	}
}
