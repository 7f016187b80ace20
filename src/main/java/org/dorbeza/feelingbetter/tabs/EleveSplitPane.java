/*
 * Puts a student list on the left and a tabbed details pane on the right of one horizontal split.
 * The details pane starts hidden. expandDetails pushes the chosen student into every sub-tab that
 * accepts one and reveals the pane the first time, while collapseDetails hides it again and moves
 * the divider fully right.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.Icons;

public class EleveSplitPane implements SplitPane<Eleve> {

	private JSplitPane split;
	private EleveDetails details = new EleveDetails();

	public EleveSplitPane() {
		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		split.setOneTouchExpandable(true);
		split.setContinuousLayout(true);
		split.setRightComponent(details);
		// Stays hidden until a student is first expanded.
		split.getRightComponent().setVisible(false);
	}

	public JSplitPane getSplit() {
		return split;
	}

	public void setLeftComponent(Component comp) {
		split.setLeftComponent(comp);
	}

	public void expandDetails(Eleve pers) {
		// Only tabs implementing AutoGenSubTab receive the student; other tabs keep their own
		// state.
		for (int i = 0; i < details.getTabCount(); i++) {
			Component c = details.getComponentAt(i);
			if (c instanceof AutoGenSubTab) {
				((AutoGenSubTab) c).select(pers);
			}
		}

		// The divider is placed only when the pane goes from hidden to shown, so a divider the
		// user has moved is kept on later selections; resize weight 1 sends extra width to the
		// left list.
		if (!split.getRightComponent().isVisible()) {
			split.getRightComponent().setVisible(true);
			split.setDividerLocation(300);
			split.setResizeWeight(1);
		}
	}

	public void collapseDetails() {
		split.getRightComponent().setVisible(false);
		// A proportional location of 1.0 pushes the divider to the far right, and weight 0 resets
		// how extra width is shared.
		split.setDividerLocation(1.0);
		split.setResizeWeight(0);
	}

	public void select(String title) {
		// indexOfTab needs the exact title with its leading space, e.g. " Achats", as added in
		// initDetails.
		details.setSelectedIndex(details.indexOfTab(title));
	}

	private static class EleveDetails extends JTabbedPane {
		/*********** Gestion de la fenêtre détails ************************************/
		private JComponent dResume, dCours, dAchats, dPaiements, dDevisFacture, dEdit;

		public EleveDetails() {
			super(TOP, SCROLL_TAB_LAYOUT);
			initDetails();
			Dimension d = getMinimumSize();
			// Halving the minimum width lets the divider shrink the details pane below the width
			// its tabs would otherwise demand.
			d.width /= 2;
			setMinimumSize(d);
		}

		private void initDetails() {
			dResume = new EleveResumeTab();
			dCours = new EleveCoursTab();
			dAchats = new EleveAchatTab();
			dPaiements = new PaiementTab<>();
			dDevisFacture = new DevisFactureTab<>();
			dEdit = new AutoGenEditTab.AutoGenMultiEditTab<Personne,Eleve>(Col.id_personne, new Personne(), new Eleve(),
			    Icons.personne_edit, Icons.personne_add);

			JTabbedPane details = this;
			details.addTab(" Résumé", Icons.personne_info.buttonIco(), dResume);
			details.addTab(" Cours", Icons.cours.buttonIco(), dCours, "Voir les présences aux cours");
			details.addTab(" Achats", Icons.forfait.buttonIco(), dAchats, "Inscrire et prendre des forfaits, cartes, etc.");
			details.addTab(" Paiements", Icons.paiement.buttonIco(), dPaiements, "Voir ou effectuer des paiements.");
			details.addTab(" D&F", Icons.facture.buttonIco(), dDevisFacture, "Voir et associer les devis et les factures.");
			details.addTab(" Éditer", Icons.app_edit.buttonIco(), dEdit,
			    "Editer les caractéristiques de l'élève.");
			// The purchases tab is the one shown first.
			details.setSelectedComponent(dAchats);
		}
	}

}
