/*
 * Shows a student's past purchases and lets the user record a new one. The UI is built lazily: the
 * first select() triggers initialUpdate(), which builds the components and then loads the product
 * combo and the reductions. Each select() pushes the student's id into the form, the balance box,
 * the purchases table and the reduction manager. Picking a product copies its validity dates into
 * the form and hands it to the reduction manager. The buy button then runs insert(); for pack
 * types 'F' and 'C', insert() may first have the user buy a matching inscription through
 * buyInscriptionForProduit(), which shares selectedProd, e and reducs with it.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.Pair;
import org.dorbeza.feelingbetter.model.autogen.Achat;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.ProduitDesc;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.QueryTableModel;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.components.specific.BalanceBox;
import org.dorbeza.feelingbetter.ui.components.specific.DevisFacturePanel;
import org.dorbeza.feelingbetter.ui.components.specific.ReducButtonManager;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

@SuppressWarnings("serial")
public class EleveAchatTab extends Box implements AutoGenSubTab<Eleve>, ComponentFactory.InitialUpdate,TableView.QueryTableListener,ActionListener{
  
  /*FIELDS*/
  
  protected final TableForm<Achat> dbf;
  /**
   * Student passed to the latest select(); insert() and buyInscriptionForProduit() read its
   * id_personne.
   */
  protected Eleve e;
  /**
   * Keeps createUI() to a single run; initialUpdate() sets it before building.
   */
  private boolean initialized = false;
  
  /* components */
  private BalanceBox bb;
  
  /**
   * Purchases already made, filled by Query.achatsPers once select() gives it the person id.
   */
  private QueryTable curFTbl;
  
  /**
   * The form's own id_produit component, so one widget both holds the form value and fires this
   * tab's actionPerformed().
   */
  private QueryComboBox availProdCombo;
  /*
   * The selected product
   */
  private ProduitDesc selectedProd;
  /**
   * The form's reductions component; it prices the current product for the current student, and
   * getReducValue() returns the amount with its reduction text.
   */
  private ReducButtonManager reducs;


  /*METHODS*/
  
  public EleveAchatTab(){
    // Sections are stacked top to bottom.
    super(BoxLayout.PAGE_AXIS);
    // The form exists from construction, but its components are only created in createUI().
    dbf = Achat.getForm();
    // The name is the simple class name, later passed to the BalanceBox.
    setName(this.getClass().getSimpleName());
  }
  
  private void createUI(){
    bb = new BalanceBox(getName());
    super.add(bb);
    
    
    // id_personne gets a plain value holder with no visible widget, set by select().
    ComponentFactory.SimpleNVMC<Integer> getIdPersonne = new ComponentFactory.SimpleNVMC<Integer>();
    dbf.put(Col.id_personne, getIdPersonne);
    
    /*
     *  add table for achats déjà faits
     */
    JComponent currentFBox = Box.createVerticalBox();
    currentFBox.setBorder(new TitledBorder("Achats déjà effectués"));
    final List<Col> toDisplay = Arrays.asList(
            Col.nom_produit,
            Col.debut,
            Col.fin,
            Col.montant,
            Col._reductions,
            Col.commentaire,
            Col.nom_devis,
            Col.nom_facture
          );
    // Columns shown are those in toDisplay; rows appear only after setParams() in select().
    curFTbl = new QueryTable(null,toDisplay, Query.achatsPers);
    final Action devisFactureAction;
    
    // Action bound to the purchases table and offered in its header panel.
    devisFactureAction = new DevisFacturePanel.CreateDevisFactureAction(curFTbl);
    currentFBox.add(curFTbl.headerPanel(true, false, true, devisFactureAction));
    
    super.add(currentFBox);
    
    /*
     * add new products combo 
     */
    JComponent nouveauFBox = Box.createVerticalBox();
    nouveauFBox.setBorder(new TitledBorder("Effectuer un nouvel achat"));

    // Must run before the dbf.get() calls below, whose casts expect a QueryComboBox for id_produit
    // and a ReducButtonManager for reductions.
    dbf.fillWithDefault();
    
    availProdCombo = (QueryComboBox) dbf.get(Col.id_produit);
    
    nouveauFBox.add(UIHelper.smallerCompWithLabelInVBox("Produits disponibles : ", availProdCombo));
    // The combo and the buy button share this listener; actionPerformed() tells them apart by
    // event source.
    availProdCombo.addActionListener(this);
    
    final JComponent r;
    reducs = (ReducButtonManager) dbf.get(Col.reductions);
    r = reducs.getView();
    r.setOpaque(false);
    nouveauFBox.add(r);
        
    nouveauFBox.add(Box.createVerticalStrut(5));
    nouveauFBox.add(new JSeparator(JSeparator.HORIZONTAL));
    nouveauFBox.add(Box.createVerticalStrut(5));
    
    nouveauFBox.add(
        UIHelper.createHBox(
            new JLabel(" Validité :  "),
            new JLabel("    Début :  "),
            UIHelper.smallerCompInVBox(dbf.getView(Col.debut)),
            new JLabel("    Fin :  "),
            UIHelper.smallerCompInVBox(dbf.getView(Col.fin)),
            Box.createHorizontalGlue()
            )
        );
    
    nouveauFBox.add(Box.createVerticalStrut(5));
    
    nouveauFBox.add(
        UIHelper.createHBox(
            new JLabel(" Commentaire :  "),
            UIHelper.smallerCompInVBox((JComponent)dbf.get(Col.commentaire)),
            Box.createHorizontalGlue()
            )
        );
    
    nouveauFBox.add(Box.createVerticalStrut(5));
    
    final JButton prise;
    prise = new JButton("Acheter ce produit");
    prise.addActionListener(this);
    nouveauFBox.add(prise);
    
    
    
    super.add(nouveauFBox);
    
    super.add(Box.createVerticalGlue());
    
    //reset commentaire field
    dbf.emptyFieldsAfterInsert(Col.commentaire);
    
  }
  
  @Override
  public void select(Eleve el) {
    // The first select() builds the UI, so bb, curFTbl and reducs exist before they are used
    // below.
    if(!initialized) 
      initialUpdate();
    e = el;
    
    dbf.setValue(Col.id_personne, e.id_personne);
    /* balance box */
    bb.select(e.personne);
    
    /* curFTbl */
    curFTbl.setParams(e.id_personne);
    
    reducs.setEl(el);
    
  }

  @Override
  public void deselect() {
    
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Combo change: read the selected product, which is null when nothing is selected; the dates
    // are then left as they were, but reducs is still given the null.
    if(availProdCombo.equals(ae.getSource())){
      selectedProd = availProdCombo.getSelectedObject(ProduitDesc.factory);
      if(selectedProd != null){
        dbf.setValue(Col.debut, selectedProd.debut);
        dbf.setValue(Col.fin, selectedProd.fin);
      }
      reducs.setProd(selectedProd);
    }else if (ae.getSource() instanceof JButton){
      if(selectedProd == null){
        JOptionPane.showMessageDialog(
            this, 
            "Veuilez sélectionner un produit",
            "Erreur",
            JOptionPane.WARNING_MESSAGE
            );
      }else
        insert();
    }
  }
  
  /**
   * Prices the purchase, refuses a manual amount without a comment, builds the insert, and submits
   * it directly or, for packs without an inscription, from inside the inscription query's
   * callback.
   */
  private void insert(){
    Pair<BigDecimal,String> res = reducs.getReducValue();
    // Going through toString() gives a new BigDecimal with the same value and scale.
    final BigDecimal montant = new BigDecimal(res.getFirst().toString());
    System.out.println("First montant: "+montant);
    final String reducString = res.getSecond();
    
    // A manually entered amount must have a comment; with none, the method stops before any insert
    // is built.
    if(reducs.isCustom() && dbf.getValue(Col.commentaire) == null){
      Dialogs.failureDialog(
          this,
          "Vous devez rentrer un commentaire lorsque le montant est rentré manuellement.",
          "Insertion refusée",
          null
          );
      return;
    }
      
    final int idProd = selectedProd.id_produit;
    try{
      final QueryParams.NonSelectParams insert;
      insert = TableView.achat.insertSmart(false, 
              e.id_personne,
              idProd,
              reducString,
              montant,
              dbf.getValue(Col.debut),
              dbf.getValue(Col.fin),
              dbf.getValue(Col.commentaire),
              dbf.getValue(Col.id_devis),
              dbf.getValue(Col.id_facture)
          );
      UIHelper.logger.logWarning("insert before : "+insert, null);
      // if this a pack, check if a subscription is needed
      if(selectedProd.type == 'F' || selectedProd.type == 'C'){
        // An empty result means the student has no valid inscription for this pack.
        final ResultSet validInscr = Query.isInscrForPack.retrieveData(e.id_personne, idProd);
        if(!validInscr.next()){
          // no inscription yet: check if there are some subscription it can buy
          new QueryParams.SelectParams(Query.allInscrForPack, idProd).submit(new QueryConsumer.SelectConsumer() {
            @Override
            public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc) throws SQLException {
              // On a query error the callback returns false and the purchase is not submitted.
              if(exc != null) return false;
              // The inscription step runs first, and the purchase is then submitted whatever it
              // returns.
              final boolean succ = buyInscriptionForProduit(idProd, result);
              UIHelper.logger.logWarning("insert after : "+insert, null);
              insert.submit(TableView.achat);
              return succ;
            }
          });
          // Without this return the purchase would also be submitted below, and so twice.
          return;
        }
      }
      insert.submit(TableView.achat);
    }catch(SQLException exc){
      // SQL failures are only logged; the user gets no dialog.
      UIHelper.logger.logError("", exc);
    }
  }
  
  /**
   * Lists candidate inscriptions in a read-only table and inserts the one the user picks, priced
   * by reducs. Returns true on an empty list, on cancel and on insert error, so the caller still
   * submits the purchase; it returns false only when the insert result is negative. A confirm
   * without a selection asks again by recursion.
   */
  protected boolean buyInscriptionForProduit(int idProd, ResultSet result) throws SQLException{
    int insertId = -1;
    // isUpdatable() returning false keeps the candidate list read-only.
    final QueryTable table = new QueryTable(
        new QueryTableModel(){
          @Override
          protected boolean isUpdatable(){ return false; }
        }
    );
    table.getModel().setResultSet(result);
    final String title = "Sélectionner une inscription par défaut";
    if(table.getRowCount() ==0){
      // if no inscriptions is available
      NarrowOptionPane.showMessageDialog(this, 
          "Aucune inscription n'est disponible. " +
          "Cela signifie qu'aucune inscription n'était " +
          "valide au moment de la date de création du " +
          "forfait. Veuillez modifier la date de démarrage du forfait en conséquence, " +
          "ou créer une inscription adéquate.", 
          title, 
          JOptionPane.WARNING_MESSAGE
      );
      return true; // insert anyways
    }

    final JComponent headerPanel = table.headerPanel();
    // 100 px per column and four rows high; with 5 columns the panel asks for 500 px of width.
    headerPanel.setPreferredSize(new Dimension( 100* table.getColumnCount(), 4* table.getRowHeight() ));
    final Object[] dialog = {
        "Aucune inscription valide pour ce forfait achetée.\n" +
        "Veuillez sélectionner une inscription à acheter.",
        headerPanel
    };
    final int answer = NarrowOptionPane.showConfirmDialog(this, dialog, title, JOptionPane.OK_CANCEL_OPTION);
    // JOptionPane.YES_OPTION and OK_OPTION are both 0, so this matches OK.
    if(answer == JOptionPane.YES_OPTION ){
      // A single candidate is selected automatically, so the user need not click it.
      if(table.getRowCount() == 1)
        table.getSelectionModel().setSelectionInterval(0, 0);
      if(table.getSelectedRow() < 0) {
        NarrowOptionPane.showMessageDialog(null, "Veuillez sélectionner une inscription ou annuler.");
        return buyInscriptionForProduit(idProd, result);
      }

      
      final ProduitDesc inscr = table.getSelectedObject(ProduitDesc.factory);
      try {
        // reducs is pointed at the inscription to price it, and is pointed back at selectedProd
        // after the insert.
        reducs.setProd(inscr);
        final Pair<BigDecimal, String> res = reducs.getReducValue();
        final BigDecimal montant = res.getFirst();
        final String reducString = res.getSecond();
        final QueryParams.NonSelectParams params = TableView.achat.insertSmart(false,
            e.id_personne,
            inscr.id_produit,
            reducString,
            montant,
            inscr.debut,
            inscr.fin,
            "Inscription automatique pour "+selectedProd.nom_produit,
            null,
            null
            );
        // A negative result makes the method return false.
        insertId = params.result().intValue();
        reducs.setProd(selectedProd); //reset
        if(insertId >= 0){
          return true;
        }else{
          return false;
        }
      }catch(SQLException | RuntimeException exc){
        Dialogs.failureDialog(
            this, 
            "Erreur à l'insertion du forfait par défaut.\nVeuillez effectuer l'achat manuellement.", 
            null
        );
        UIHelper.logger.logError("", exc);
        // Returns true so the pack purchase still goes through after the user is told to buy the
        // inscription manually.
        return true;
      }
      
    }
    
    // Cancel lands here: the purchase is submitted without an inscription.
    return true;
  }
  
  
  @Override
  public void tableChanged(TableView.QueryTableEvent evt) {
    // Events that arrive before the UI exists are ignored.
    if(!initialized)
      return;
    switch(evt.getSource()){
    default:
    break;
    }
      
  }

  @Override
  public void initialUpdate() {
    // Set before createUI() so a nested select() cannot build a second time.
    initialized = true;
    createUI();

    // Load failures are logged; the built UI stays in place.
    try {
      availProdCombo.initialUpdate();
      reducs.updateReducs();
    } catch (Exception exc) {
      UIHelper.logger.logError("Fatal error, displaying label.", exc);
    }
  }

  
}
