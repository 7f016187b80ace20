/*
 * Builds the tenant (Locataire) view as a horizontal split: a caller-supplied component goes on
 * the left and a tabbed details pane on the right. The details pane stays hidden until
 * expandDetails is called. expandDetails passes the chosen Locataire to every details tab that is
 * an AutoGenSubTab, then shows the pane. collapseDetails hides it again and pushes the divider to
 * the right edge. select switches the visible details tab by its title.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.model.autogen.Locataire;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.Icons;

public class LocataireSplitPane implements SplitPane<Locataire> {

    private JSplitPane split;
    private LocataireDetails details = new LocataireDetails();

    public LocataireSplitPane() {
        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        split.setOneTouchExpandable(true);
        split.setContinuousLayout(true);

        // The details pane starts hidden, so at first the split shows only the left component.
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
    public void expandDetails(Locataire lastSelected) {
        for (int i = 0; i < details.getTabCount(); i++) {
            Component c = details.getComponentAt(i);
            if (c instanceof AutoGenSubTab)
                ((AutoGenSubTab) c).select(lastSelected);
        }
        // Divider position and resize weight are set only when the pane goes from hidden to shown,
        // so a divider the user dragged stays put when another tenant is selected while the pane
        // is already open.
        if (!split.getRightComponent().isVisible()) {
            split.getRightComponent().setVisible(true);

            split.setDividerLocation(300);
            // A resize weight of 1 gives all extra width to the left side when the window grows,
            // so the details pane keeps its width.
            split.setResizeWeight(1);
        }
    }

    @Override
    public void collapseDetails() {
        split.getRightComponent().setVisible(false);

        // The proportional location 1.0 moves the divider to the far right while the details side
        // is hidden, and a weight of 0 hands any extra width to the right component.
        split.setDividerLocation(1.0);
        split.setResizeWeight(0.0);
    }

    @Override
    public void select(String title) {
        // Titles must match exactly, including their leading space, e.g. " Paiements"; indexOfTab
        // returns -1 for a title that is not found.
        details.setSelectedIndex(details.indexOfTab(title));
    }

    private static class LocataireDetails extends JTabbedPane {

        private JComponent dResume;
        private JComponent dPaiements;
        private JComponent dLocations;
        private JComponent dEdit;
        private JComponent dDF;

        public LocataireDetails() {
            super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
            initDetails();
        }

        private void initDetails() {
            dResume = new JPanel();
            dPaiements = new PaiementTab<>();
            dLocations = new LocataireLocTab();
            dEdit = new AutoGenEditTab.AutoGenMultiEditTab<>(Col.id_personne, new Personne(), new Locataire(),
                    Icons.personne_edit, Icons.personne_add);
            dDF = new DevisFactureTab<>();

            JTabbedPane details = this;

            details.addTab(" Résumé", Icons.personne_info.buttonIco(), dResume);
            // The summary tab holds only an empty panel and is disabled, so it cannot be chosen.
            details.setEnabledAt(0, false);
            details.addTab(" Paiements", Icons.paiement.buttonIco(), dPaiements,
                    "Voir les cours  en attente de paiement, générer des factures.");
            details.addTab(" Locations", Icons.locataire.buttonIco(), dLocations,
                    "Locations effectuées");
            details.addTab(" Éditer", Icons.facture_edit.buttonIco(), dEdit,
                    "Editer les caractéristiques du locataire.");
            details.addTab(" D&F", Icons.facture.buttonIco(), dDF, "Voir les devis et factures du locataire.");

            // The Locations tab is the one shown when the details first open.
            details.setSelectedComponent(dLocations);
        }
    }
}
