/*
 * Student search tab: a searchable table of students with a toolbar holding a birthday action and
 * a sort selector, plus a split pane showing the picked student's details. customizeToolbar
 * creates the sort combo that getSearchQuery reads, so the toolbar must be built before the first
 * search. Changing the sort reruns the search. OrderBy turns each sort choice into an SQL ORDER BY
 * clause, prefixing every column with its table alias.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.ORMCreator;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.EleveHelper;
import org.dorbeza.feelingbetter.model.Pair;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;

public class EleveTab extends TableSearchDetailsTab<Eleve> {

  /**
   * Pairs the sort columns with a direction; the label is the user-friendly column names joined by
   * spaces, and qAppend builds the matching clause.
   */
  public static class OrderBy extends Pair<Col[], SortOrder> {
    private final String toString;
    private final String namesWComma;

    public OrderBy(SortOrder order, TableView t, Col... cols) {
      super(cols, order);
      List<String> names = new ArrayList<String>(cols.length);
      StringBuilder toStringB = new StringBuilder();
      for (Col col : cols) {
        names.add(t.getAlias() + "." + col.name());
        toStringB.append(col.getUserFriendly()).append(" ");
      }
      this.toString = toStringB.toString();
      this.namesWComma = ORMCreator.commaSeparated(names);
    }

    @Override
    public String toString() {
      return toString.toString();
    }

    /**
     * Example: nom then prenom ascending gives " ORDER BY " + the two alias-qualified names + "
     * ASC ". An order that is neither ascending nor descending adds no direction keyword.
     */
    public String qAppend() {
      String res = " ORDER BY " + namesWComma + " ";
      switch (getSecond()) {
      case ASCENDING:
        res += "ASC ";
        break;
      case DESCENDING:
        res += "DESC ";
      default:
        break;

      }
      return res;
    }
  }

  /**
   * Opens the birthday dialog anchored on the component that fired the event; the cast requires
   * that source to be a JComponent.
   */
  private Action birthdayEleve = new MyAbstractAction("Anniversaires", Icons.other_birthday, "Anniversaires", 'N') {

    public void actionPerformed(ActionEvent e) {
      Dialogs.birthdayDialog((JComponent) e.getSource());
    }

  };

  private ComponentFactory.VJComboBox<OrderBy> sortCombo;

  public EleveTab() {
    super(new Eleve(), new EleveSplitPane());
  }

  @Override
  public Eleve create(ResultSet rs) throws SQLException {
    // Builds one student from the current row of the result set.
    return Eleve.depthOneFactory.create(rs);
  }

  @Override
  public QueryParams.SelectParams getSearchQuery(String filterTxt) {
    // The currently selected sort entry goes along with the filter text, so the combo must already
    // exist.
    return EleveHelper.eleveSearch(filterTxt, sortCombo.getValue());
  }

  @Override
  protected List<Col> getColsToDisplay() {
    List<Col> colsToDisplay = Arrays.asList(Col.id_personne, Col.nom, Col.prenom, Col.ville, Col.tel_portable,
        Col.db_balance, Col.competiteur, Col.en_formation, Col.certif_medic, Col.mtime,
        Col._nom_conjoint, Col._nom_parent, Col._nom_parrain);
    return colsToDisplay;
  }

  @Override
  protected void customizeToolbar(final JToolBar toolbar) {
    TableView tP = TableView.personne;
    TableView tE = TableView.eleve;
    // The combo is built only once: later toolbar rebuilds reuse it and add no second listener.
    // The sort choices are last modified and created (newest first), name, first name, town,
    // balance, and total purchases and payments (largest first).
    if (sortCombo == null) {
      sortCombo = new ComponentFactory.VJComboBox<OrderBy>(new Vector<OrderBy>(Arrays.asList(new OrderBy(SortOrder.DESCENDING, tE,
          Col.mtime), new OrderBy(SortOrder.DESCENDING, tP, Col.ctime), new OrderBy(SortOrder.ASCENDING, tP, Col.nom,
          Col.prenom), new OrderBy(SortOrder.ASCENDING, tP, Col.prenom, Col.nom), new OrderBy(SortOrder.ASCENDING, tP, Col.ville), new OrderBy(
          SortOrder.ASCENDING, tP, Col.db_balance), new OrderBy(SortOrder.DESCENDING, tP, Col.db_tot_achat), new OrderBy(SortOrder.DESCENDING, tP,
          Col.db_tot_paiement))));
      sortCombo.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // Any sort change reruns the search with the current filter.
          searchAction.actionPerformed(e);
        }
      });
    }
    // Capping the width at the preferred size keeps the toolbar from stretching the combo.
    sortCombo.setMaximumSize(sortCombo.getPreferredSize());

    toolbar.add(birthdayEleve);
    toolbar.add(sortCombo);
  }

  @Override
  public KeyStroke globalShortcut() {
    // Ctrl+F, triggered on key press rather than release.
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK, false);
    return ks;
  }

  @Override
  protected Icons insertIcon() {
    return Icons.personne_add;
  }

  @Override
  protected Icons removeIcon() {
    return Icons.personne_remove;
  }

  @Override
  protected Icons searchIcon() {
    return Icons.eleve_search;
  }
}
