/*
 * Shows a person's quotes and invoices in two tables, each with a header panel and an action that
 * creates a new document of that kind. The tables are built on the first select(E). Each select
 * then takes the Personne from a Personne, Eleve or Locataire and reruns both queries with its id.
 * When the models already exist, createUI wraps them in new tables instead of creating new
 * queries.
 */
package org.dorbeza.feelingbetter.tabs;

import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.model.AutoGenIF;
import org.dorbeza.feelingbetter.model.DevisFactureHelper;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Locataire;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.QueryTableModel;
import org.dorbeza.feelingbetter.ui.components.specific.DevisFacturePanel;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class DevisFactureTab<E extends AutoGenIF> extends Box implements AutoGenSubTab<E>, ComponentFactory.InitialUpdate 
{
    private boolean initialized = false;
    private Personne p;

    /**
     * Kept so that a repeated createUI can wrap the existing models; a null model means the tables
     * have not been built yet.
     */
    protected QueryTableModel devisMdl, factureMdl;
    protected QueryTable  devisTbl, factureTbl;

    public DevisFactureTab()
    {
        super(BoxLayout.PAGE_AXIS);
    }

    @Override
    public void initialUpdate()
    {
        // The flag is set before createUI so select() does not build the UI twice.
        initialized = true;
        createUI();
    }

    private void createUI()
    {
        List<Col> devisDisplay = Arrays.asList(Col.nom_devis, Col.montant, Col.commentaire, Col.ctime, Col.nom_facture);
        // First build: the table runs Query.devisPers and its model is saved; on later builds the
        // new table reuses that model.
        if(devisMdl == null)
        {
            devisTbl = new QueryTable(null, devisDisplay, Query.devisPers);
            devisMdl = devisTbl.getModel();
        }
        else
        {
            devisTbl = new QueryTable(devisMdl);
        }
        // The create action is bound to this table and to the Devis kind; the invoice section
        // below does the same with the Facture kind.
        Action devisAction = new DevisFacturePanel.CreateDevisFactureAction(devisTbl, DevisFactureHelper.DF.Devis);
        JComponent devisP = devisTbl.headerPanel(true, false, true, devisAction);
        add(UIHelper.createBox(BoxLayout.PAGE_AXIS, "Devis", devisP));

        List<Col> factureDisplay = Arrays.asList(Col.nom_facture, Col.annulee, Col.montant, Col.commentaire, Col.ctime, Col.nom_devis);
        if(factureTbl == null)
        {
            factureTbl = new QueryTable(null, factureDisplay, Query.facturePers);
            factureMdl = factureTbl.getModel();
        }
        else
        {
            factureTbl = new QueryTable(factureMdl);
        }
        Action factureAction = new DevisFacturePanel.CreateDevisFactureAction(factureTbl, DevisFactureHelper.DF.Facture);
        JComponent factureP = factureTbl.headerPanel(true, false, true, factureAction);
        add(UIHelper.createBox(BoxLayout.PAGE_AXIS, "Facture", factureP));
    }

    @Override
    public void select(E pers)
    {
        // Builds the tables before they are used below.
        if(!initialized) initialUpdate();
        
        // Eleve and Locataire each hold a Personne, so each of the three cases ends with the same
        // kind of person, whose id feeds both queries.
        if(pers instanceof Personne)
        {
            p = (Personne) pers;
        }
        else if(pers instanceof Eleve)
        {
            p = ((Eleve) pers).personne;
        }
        else if(pers instanceof Locataire)
        {
            p = ((Locataire) pers).personne;
        }

        // Both queries take the person id as their only parameter and reload their tables for that
        // person.
        devisTbl.setParams(p.id_personne);
        factureTbl.setParams(p.id_personne);
    }

    @Override
    public void deselect()
    {

    }
}
