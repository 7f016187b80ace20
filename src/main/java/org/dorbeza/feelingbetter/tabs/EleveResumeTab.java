/*
 * Shows a summary of one student: a two-column grid of labelled values (name, phones, purchase,
 * payment and balance totals) and a table of the courses the student attended. createUI builds the
 * labels and the course table, and updateFieldsFromValue then fills them from the current value,
 * so it relies on createUI having run first.
 */
package org.dorbeza.feelingbetter.tabs;

import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.autogen.Cours;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.ui.components.AbstractDBDisplay;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.gjt.sp.jedit.gui.VariableGridLayout;

public class EleveResumeTab extends AbstractDBDisplay<Eleve> {
  /**
   * Maps each displayed column to the label showing its value; its keys decide which columns
   * updateFieldsFromValue fills.
   */
  protected HashMap<Col, JLabel> dataMap = new HashMap<Col, JLabel>();
  protected QueryTable coursSuivis;

  public EleveResumeTab() {
    super(new TableView[] { TableView.personne, TableView.eleve });
  }

  @Override
  protected void updateFieldsFromValue() {
    Eleve el = value;

    // Each column is read from the student record first and, when that gives null, from its linked
    // person record; a value missing from both shows as an empty label rather than "null".
    for (Col col : dataMap.keySet()) {
      Object o = el.get(col);
      if (o == null) {
        o = el.personne.get(col);
      }
      dataMap.get(col).setText(o == null ? "" : o.toString());
    }

    // Reloads the course table with the student's person id as the query parameter.
    coursSuivis.setParams(el.id_personne);
  }

  @Override
  protected void createUI() {
    JPanel dataP = new JPanel(new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS, 2));
    dataP.setBorder(new TitledBorder("Données principales"));
    for (Col col : Arrays.asList(Col.nom, Col.prenom, Col.tel_portable, Col.tel_domicile, Col.db_tot_achat,
        Col.db_tot_paiement, Col.db_balance)) {
      JLabel lbl = new JLabel();
      dataMap.put(col, lbl);

      dataP.add(new JLabel(col.getUserFriendly() + " :   "));
      dataP.add(lbl);
    }
    super.add(dataP);

    coursSuivis = new QueryTable(Cours.dummy.getColumns(), null, Query.coursEleve);
    JComponent headerPanel = coursSuivis.headerPanel();
    headerPanel.setBorder(new TitledBorder("Cours suivis"));
    super.add(headerPanel);

  }
}
