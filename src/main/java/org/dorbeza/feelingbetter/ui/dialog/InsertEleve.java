/*
 * Builds and shows the new-student form, optionally prefilled from an existing form, and on
 * confirm writes one person row and then one student row that references it. Four parallel
 * 22-entry arrays hold the input components, their value views, icons and labels. The positions in
 * these arrays are what the save code relies on: indices 0 to 13 form the person row, index 14
 * decides the student date, and indices 15 to 21 fill the rest of the student row. Both inserts
 * run after a savepoint and are committed together or rolled back together. Components
 * implementing InitialUpdate are refreshed after the dialog is made visible.
 */
package org.dorbeza.feelingbetter.ui.dialog;

import java.awt.Component;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.components.DBForm;
import org.dorbeza.feelingbetter.ui.components.FileSelect;
import org.dorbeza.feelingbetter.ui.components.specific.Search.EleveSearch;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.InitialUpdate;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.NVM;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJCheckBox;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJComboBox;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJDateChooser;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory.VJTextField;
import org.dorbeza.feelingbetter.ui.generic.KeyValuePair;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.dorbeza.feelingbetter.ui.generic.UserInputFields;

import static org.dorbeza.feelingbetter.ui.generic.ComponentFactory.getDatePicker;

public class InsertEleve {
    /**
     * Not instantiated from outside; callers use the static dialog methods.
     */
    private InsertEleve() {
    }

    /**
     * Opens an empty form; passing null skips the prefill step.
     */
    public static void showInsertEleveDialog(UIHelper uih) {
        showInsertEleveDialog(uih, null);
    }

    /**
     * dbf's fields must come in the same order as vfields and number at most 22, since the prefill
     * copies them by position and would index past vfields otherwise.
     */
    public static void showInsertEleveDialog(UIHelper uih, DBForm dbf) {
        VJComboBox<String> civilite = new VJComboBox<>(new String[]{"Mr", "Mme", "Mlle"});
        VJTextField nom = new VJTextField(20);
        VJTextField prenom = new VJTextField(20);
        VJDateChooser naissance = getDatePicker();
        VJTextField adresse = new VJTextField(20);
        VJTextField complement = new VJTextField(20);
        VJTextField code_postal = new VJTextField(10);
        VJTextField ville = new VJTextField(20);
        VJTextField portable = new VJTextField(20);
        VJTextField fixe = new VJTextField(20);
        VJTextField travail = new VJTextField(20);
        VJTextField email = new VJTextField(20);
        VJTextField notes = new VJTextField(20);
        FileSelect photo = new FileSelect(FileSelect.Filter.IMG);
        VJCheckBox etudiant = new VJCheckBox();
        VJCheckBox competiteur = new VJCheckBox();
        VJCheckBox formation = new VJCheckBox();
        VJCheckBox certificat = new VJCheckBox();
        EleveSearch parrainS = new EleveSearch();
        EleveSearch conjointS = new EleveSearch();
        EleveSearch parentS = new EleveSearch();
        // Editable so the user can type a source other than the two listed; whatever is entered
        // ends up in elev[8] of the student row.
        VJComboBox<String> info_feeling = new VJComboBox<>(new String[]{"Ami", "Internet"});
        info_feeling.setEditable(true);

        // This order is the record layout used by act: index k here is o[k] there, so inserting or
        // moving a field shifts every index in the save code.
        Component[] fields = {
                civilite,
                nom,
                prenom,
                naissance,
                adresse,
                complement,
                code_postal,
                ville,
                portable,
                fixe,
                travail,
                email,
                notes,
                photo,
                etudiant,
                competiteur,
                formation,
                certificat,
                parrainS,
                conjointS,
                parentS,
                info_feeling
        };
        // Same components in the same order, typed as value holders so the prefill loop can set
        // values by index.
        NVM<?>[] vfields = {
                civilite,
                nom,
                prenom,
                naissance,
                adresse,
                complement,
                code_postal,
                ville,
                portable,
                fixe,
                travail,
                email,
                notes,
                photo,
                etudiant,
                competiteur,
                formation,
                certificat,
                parrainS,
                conjointS,
                parentS,
                info_feeling
        };
        // One entry per field, matched by index with labels and fields.
        Icons[] icons = {
                Icons.personne_info,
                null,
                null,
                null,
                Icons.fields_address,
                null,
                null,
                null,
                Icons.fields_phone,
                null,
                null,
                Icons.fields_email,
                Icons.fields_note,
                Icons.photo_add,
                Icons.fields_student,
                null,
                null,
                Icons.fiche,
                Icons.personne,
                null,
                null,
                Icons.app_help
        };
        String labels[] = {"Civilité ", "Nom ", "Prénom ", "Date de naissance ", "Adresse ", "Complément",
                "Code postal ", "Ville ", "Tél. portable ", "Tél. fixe  ",
                "Tél. travail  ", "Email ", "Notes ", "Photo ",
                "Etudiant ", "Compétiteur ", "En formation ",
                "Certificat ",
                "Parrain ", "Conjoint ", "Parent  ",
                "Feeling? "};
        // Field i of dbf goes into vfields[i]; the unchecked cast to NVM<Object> skips the
        // compile-time type check on the value.
        if (dbf != null) {
            int i = 0;
            for (NVM<?> field:dbf) {
                ((NVM<Object>) vfields[i++]).setValue(field.getValue());
            }
        }
        // Arguments are owner window, title, icons, labels, components, 1, confirm and cancel
        // button texts, then the confirm and cancel actions; act indexes o in the order of fields.
        new UserInputFields(uih.getMainWindow(), "Nouvel élève", icons, labels, fields, 1,
                "Créer", "Annuler", new UserInputFields.Action() {
            @Override
            public boolean act(JFrame parent, Object[] o) {
                // Declared outside the try so the catch block can roll back to it.
                Savepoint savepoint = null;
                try {
                    // Everything up to the commit runs after this savepoint, so a failure in
                    // either insert undoes both.
                    savepoint = DatabaseHelper.get().setSavepoint();
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    // Before August the season is counted from the previous year. Example: in
                    // March 2024 year becomes 2023; in October 2024 it stays 2024.
                    if (month < Calendar.AUGUST) {
                        year--;
                    }
                    // A student gets the August that ends the season, as the year picker stores
                    // it; non-students get null.
                    Date etudiantY = ((Boolean) o[14]) ? new GregorianCalendar(year + 1, Calendar.AUGUST, 1).getTime() : null;
                    // Indices 18 to 20 are the three EleveSearch fields; a selected entry is
                    // replaced by its id so the row stores the key, and an empty selection stays
                    // null.
                    for (int i = 18; i < 21; i++) {
                        if (o[i] != null)
                            o[i] = ((KeyValuePair<String>) o[i]).id;
                    }

                    // The first 14 values, civilite through photo, make up the person row;
                    // etudiant at index 14 is left out.
                    Object[] pers = new Object[14];

                    System.arraycopy(o, 0, pers, 0, 14);

                    // The person id returned here becomes the first column of the student row.
                    int personId = TableView.personne.insertSmart(false, pers).result();

                    // Student row layout: person id, student date, then o[15] to o[21], which
                    // makes 9 values.
                    Object[] elev = new Object[9];

                    elev[0] = personId;
                    elev[1] = etudiantY;
                    System.arraycopy(o, 15, elev, 2, 7);

                    TableView.eleve.insertSmart(false, elev).result();

                    // Reached only when both inserts returned, so both rows become visible
                    // together.
                    DatabaseHelper.get().commit();
                    // The student table, which the student list listens to, is notified only
                    // after the commit, so listeners never see an uncommitted row.
                    TableView.eleve.fireTableRowsInserted(personId, personId);
                    return true;
                } catch (Exception e) {
                    // Any failure, an SQL error or a cast of an unexpected value, lands here; the
                    // full field array is logged to help reproduce it.
                    UIHelper.logger.logError("Field values : " + Arrays.toString(o), e);
                    try {
                        // Undoes both inserts back to the savepoint; a failure of the rollback
                        // itself is only logged.
                        DatabaseHelper.get().rollback(savepoint);
                        UIHelper.logger.log("Rollback following " + e.getClass().getName() + " successful");
                    } catch (SQLException e1) {
                        UIHelper.logger.logError("", e1);
                    }
                    // The user sees the exception text, and false is returned instead of the true
                    // of the success path.
                    JOptionPane.showMessageDialog(parent, "Error connecting to database: " + e);
                    return false;
                }
            }
        }, new UserInputFields.Action() {
            // Cancel action: does nothing and returns true.
            @Override
            public boolean act(JFrame parent, Object[] o) {
                return true;
            }
        }).setVisible(true);
        // Runs once setVisible has returned; each component implementing InitialUpdate then
        // refreshes itself.
        for (Component f : fields) {
            if (f instanceof InitialUpdate)
                ((InitialUpdate) f).initialUpdate();
        }
    }

    public void createPriseForfait() {

    }

    public void createPaiement() {

    }
}
