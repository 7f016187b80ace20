/*
 * Edits a student's personne and eleve records through one combined form. The update and insert
 * actions are created in the constructor; the panel and buttons are built on the first select(),
 * which then loads both records of the student into the form.
 */
package org.dorbeza.feelingbetter.tabs;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.components.MultiTableForm;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;

@SuppressWarnings("serial")
public class EleveEditTab extends Box implements AutoGenSubTab<Eleve>,ComponentFactory.InitialUpdate {
  private boolean initialized = false;
  
  protected MultiTableForm<Personne,Eleve> form;
  protected Action updateEleve;
  protected Action insertEleve;
  
  public EleveEditTab(){
    super(BoxLayout.PAGE_AXIS);
    form = new MultiTableForm<Personne,Eleve>(new Personne(),new Eleve());
    // Actions come from the form, so the buttons act on whatever the form currently holds.
    updateEleve = form.setUpdateAction(Icons.personne_edit, -1);
    insertEleve = form.setInsertAction(Icons.personne_add, -1, false);
  }
  private void createUI(){
    
    form.fillWithDefault();
    form.initialUpdate();
    add(new JScrollPane(form.getPanel()));
    add(new JButton(updateEleve));
    add(new JButton(insertEleve));
  }

  @Override
  public void select(Eleve el) {
    if(!initialized)
      initialUpdate();
    // Both the personne record and the student are loaded, so an update covers both tables.
    form.setToUpdate(el.personne,el);
  }

  @Override
  public void deselect() {
  }

  @Override
  public void initialUpdate() {
    initialized = true;
    createUI();      
  }



}
