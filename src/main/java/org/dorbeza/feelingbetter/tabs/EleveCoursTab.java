/*
 * Shows the presences recorded for a student and a form to add or edit one. The form's course
 * combo drives two others: the instance combo, whose dates CoursHelper builds from the course's
 * start, end and days, and a pack table listing purchases that match the course, instance and
 * student. Choosing a row in the presences table loads it into the form for update. The UI is
 * built on the first select(), which then sets the student id on the table and the form.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.CoursHelper;
import org.dorbeza.feelingbetter.model.PresenceHelper;
import org.dorbeza.feelingbetter.model.autogen.Cours;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Presence;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

@SuppressWarnings("serial")
public class EleveCoursTab extends Box implements AutoGenSubTab<Eleve>, ComponentFactory.InitialUpdate {
  /**
   * Set by initialUpdate() so createUI() runs once.
   */
  protected boolean initialized = false;
  protected TableForm<Presence> form;
  protected QueryTable table;
  /**
   * Set by select(); the presence-row listener uses it to fill a missing id_eleve.
   */
  protected Eleve currentEleve;
  public EleveCoursTab() {
    super(BoxLayout.PAGE_AXIS);
    form = Presence.getForm();
  }
  @Override
  public void initialUpdate() {
    initialized = true;
    createUI();
  }
  private void createUI(){
    final List<Col> colsToDisplay = Arrays.asList(
        Col.instance,
        Col._nom_cours,
        Col._nom_package,
        Col._bought_time,
        Col.ctime
    );
    // Presences table, run by select() with the person id.
    table = new QueryTable(null,colsToDisplay, Query.presencesEleve);
    final JComponent tablePanel = table.headerPanel(true,true,true);
    tablePanel.setBorder(new TitledBorder("Dernières présences relevées"));
    add(tablePanel);
    
    //formpanel
    form.put(Col.id_eleve, new ComponentFactory.SimpleNVMC<Integer>());
    final ComponentFactory.VJComboBox<Date> instanceCombo = new ComponentFactory.VJComboBox<Date>();
    form.put(Col.instance, instanceCombo);
    // Pack table for id_achat; its empty initialUpdate() leaves it filled only through setParams()
    // in upTbl, and no cell can be edited.
    final QueryTable.NVMTable packTbl = new QueryTable.NVMTable(Col.id_achat, new TableView[]{TableView.presence, TableView.achat}, null ,null ,PresenceHelper.forfaitForCoursPresenceLenient ){
      @Override
      public void initialUpdate(){
        
      }
      @Override
      public boolean isCellEditable(int row, int column){
        return false;
      }
    };
    packTbl.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
      @Override
      public void valueChanged(ListSelectionEvent e){
        final int viewRow;
        viewRow = packTbl.getSelectedRow();
        // A row with a null id_achat is a package not yet bought; the user is warned but the
        // selection stays.
        if(viewRow >=0 && packTbl.getValueAt(viewRow, Col.id_achat)==null){
          NarrowOptionPane.showMessageDialog(EleveCoursTab.this, "Vous avez selectionné un package qui n'a pas été acheté."+
                                   "Veuillez d'abord l'acheter, puis revenir ici le sélectionner.");
        }
      }
    });
    form.put(Col.id_achat,packTbl);
    // Creates the remaining components, including the id_cours combo cast on the next line.
    form.fillWithDefault();
    final QueryComboBox coursCombo = (QueryComboBox) form.get(Col.id_cours);
    final ActionListener
    upInstance = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final Object idCours = form.getValue(Col.id_cours);
        // With no course, the instance combo is cleared and disabled.
        if(idCours == null){
          instanceCombo.setSelectedItem(null);
          instanceCombo.setEnabled(false);
        }else{
          instanceCombo.setEnabled(true);
          final Cours c = coursCombo.getSelectedObject(Cours.factory);
          if(c == null){
            JOptionPane.showMessageDialog(EleveCoursTab.this, "Impossible de récupérer les informations.\n" +
                                                              " Avez vous sélectionné un élément ?");
            return;
          }
          // Instance dates come from the course's debut, fin and jours.
          instanceCombo.setModel(CoursHelper.getCombo(c.debut, c.fin, c.jours));
        }
      }
    },
    upTbl = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final Object idCours = form.getValue(Col.id_cours);
        final Object instance = form.getValue(Col.instance);
        final Object idPersonne = form.getValue(Col.id_eleve);
        // If course, instance or student is missing, the pack table is cleared, emptied and
        // disabled.
        if(idCours == null || instance == null || idPersonne == null){
          packTbl.getSelectionModel().clearSelection();
          packTbl.empty();
          packTbl.setEnabled(false);
        }else{
          packTbl.setEnabled(true);
          packTbl.setParams(idCours,instance,idPersonne);
        }
      }
    };
    // Both listeners react to a course change; upTbl also reacts to an instance change. Swing
    // tells the last added first, so the instances are rebuilt before upTbl reads the one shown.
    coursCombo.addActionListener(upTbl);
    coursCombo.addActionListener(upInstance);
    // An instance change refreshes only the pack table.
    instanceCombo.addActionListener(upTbl);
    
    // First refresh, before the panel is taken from the form.
    form.initialUpdate();
    
    //form buttons
    
    
    final JComponent formPanel = form.getPanel();
    formPanel.setBorder(new TitledBorder("Modifier ou ajouter une présence"));
    add(formPanel);
    add(
        UIHelper.createHBox(
            Box.createHorizontalGlue(),
            new JButton(form.setUpdateAction(Icons.app_edit, -1)),
            new JButton(form.setInsertAction(Icons.app_add, -1, false))
            ));
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if(table.getSelectedRow() != -1){
          // Rows from the table may lack id_eleve; it is filled from the current student so that
          // the update keeps it.
          Presence n = table.getSelectedObject(form);
          if(n.id_eleve == null)
            n.id_eleve = currentEleve.id_personne;
          form.setToUpdate(n);
        }
      }
    });
    // updated again once all listeners are attached
    form.initialUpdate(); 
  }

  @Override
  public void select(Eleve e) {
    if(!initialized)
      initialUpdate();
    currentEleve = e;
    // Passing the person id makes the table run its query for this student.
    table.setParams(e.id_personne);
    form.setValue(Col.id_eleve, e.id_personne);
  }

  @Override
  public void deselect() {
  }

 
}
