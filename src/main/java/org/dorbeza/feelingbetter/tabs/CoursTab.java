/*
 * Swing tab for finding, creating, editing and deleting courses. The constructor only registers a
 * Ctrl+G hotkey; the components are built on the first select(), which calls initialUpdate to
 * build the panel, prepare the form and run the default "today" filter. Each filter radio button
 * gives the course table a new query. Selecting a row loads that course into the shared form and
 * enables the edit, delete and attendance actions. Changing category or discipline in the form
 * reloads the table of compatible packages.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.EleveHelper;
import org.dorbeza.feelingbetter.model.autogen.Cours;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.MainWindowCreator;
import org.dorbeza.feelingbetter.ui.components.CollapsiblePanel;
import org.dorbeza.feelingbetter.ui.components.DBForm;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.components.specific.PresencePanel;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.GenericAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.GlobalHotkeyManager;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.Tab;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.gjt.sp.jedit.gui.VariableGridLayout;

public class CoursTab extends JPanel implements Tab, ComponentFactory.InitialUpdate
{
    /**
     * Must be one of the seven queries assigned to the radio buttons in createLeftUI, otherwise
     * selectDefaultQuery is never assigned.
     */
    private final static Query DEFAULT_FILTER_QUERY = Query.coursToday;
    
    protected MainWindowCreator mwc;    
    /**
     * Set by the first select() so the components are built only once.
     */
    protected boolean initialized;

    protected QueryTable coursTbl;

    //inscriptions
    protected QueryTable eleveTbl;
    protected EleveHelper lastSelected;
    protected JTextField searchFilter;

    protected CollapsiblePanel formCollaps;
    /**
     * Form bound to the Cours columns, shared by the insert and edit actions and by the
     * row-selection listener, which loads the selected course into it through setToUpdate.
     */
    protected TableForm<Cours> dbf = Cours.getForm();
    /**
     * Course on the selected row of coursTbl, or null when no row is selected; written by the
     * selection listener and read by the delete and attendance actions.
     */
    protected Cours selCours;
    
    public CoursTab(MainWindowCreator mwc)
    {
        this.mwc = mwc;
        initialized = false;
        setLayout(new BorderLayout());

        // Only the hotkey is set up here; searchFilter, coursTbl and the form panels stay null
        // until initialUpdate runs.
        GlobalHotkeyManager hotkeyManager = GlobalHotkeyManager.getInstance();

        // Two steps: the input map binds Ctrl+G to the FOCUS_COURS_KEY name, and the action map
        // binds that name to focusCours.
        hotkeyManager.getInputMap().put(
                focusCoursHotkey,
                FOCUS_COURS_KEY);
        hotkeyManager.getActionMap().put(FOCUS_COURS_KEY, focusCours);
    }

    private void expandDetails()
    {
        if(eleveTbl == null) return;
        int viewRow = eleveTbl.getSelectedRow();
        if(viewRow >= 0)
        {
            int newId = (Integer) eleveTbl.getValueAt(viewRow, 0);
            if(newId != lastSelected.id)
            {
                lastSelected.id = newId;
                lastSelected.nom = (String) eleveTbl.getValueAt(viewRow, 2);
                lastSelected.prenom = (String) eleveTbl.getValueAt(viewRow, 3);
            }
        }
    }

    protected static final String FOCUS_COURS_KEY = "Focus_Cours";

    /**
     * Ctrl+G, fired on key press because onKeyRelease is false.
     */
    protected final KeyStroke focusCoursHotkey = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK, false);
    
    /**
     * Selects this tab before asking for focus, so the search field is on the visible tab when it
     * requests focus; the action is disabled while it runs and enabled again afterwards.
     */
    protected final Action focusCours = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            setEnabled(false);
            mwc.setSelectedTab(CoursTab.this);
            searchFilter.requestFocusInWindow();
            setEnabled(true);
        }
    };

    /**
     * Expands the form panel if it is collapsed, then delegates to the form's own insert action.
     */
    protected Action insertCours = new MyAbstractAction("Créer un cours", Icons.cours_add, null, 0)
    {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
            if(!formCollaps.isExpanded()) formCollaps.toggleSelection();
            dbf.getInsertAction().actionPerformed(ae);
        }
    };

    /**
     * Same pattern as insertCours but with the form's update action; disabled until a course row
     * is selected.
     */
    protected Action editCours = new MyAbstractAction("Modifier le cours sélectionné", Icons.cours_edit, "Sauvegarder les modifications apportées au cours", 0)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if(!formCollaps.isExpanded()) formCollaps.toggleSelection();
            dbf.getUpdateAction().actionPerformed(e);
        };
    };

    /**
     * Deletes the selected course by id through TableView.cours, only after the user confirms; an
     * SQLException is logged and not shown to the user.
     */
    protected Action deleteCours = new MyAbstractAction("Supprimer le cours sélectionné", Icons.cours_remove, null, 0)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                if(Dialogs.confirmDelete(CoursTab.this))
                {
                    int id = selCours.id_cours;
                    TableView.cours.delete(id);
                }
            }
            catch (SQLException e1)
            {
                UIHelper.logger.logError("", e1);
            }
        };
    };

    /**
     * Opens the attendance panel for selCours, owned by the main window; enabled only while a
     * course is selected.
     */
    protected Action saisirPresences = new MyAbstractAction("Présences", Icons.app_print, "Saisir les présences pour ce cours", 0)
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            PresencePanel.get(mwc.getMainWindow(), selCours, null).getView().setVisible(true);
        };
    };
    
    /**
     * Assigned in createLeftUI to an action that selects the radio button of DEFAULT_FILTER_QUERY
     * and runs its query; initialUpdate calls it once.
     */
    protected Action selectDefaultQuery;

    /**
     * Lists packages matching the category and discipline chosen in the form; created at the end
     * of createLeftUI, and updCDTbl only reaches it when a form value changes.
     */
    protected QueryTable packCDTbl;

    /**
     * Builds the course list with its filters and search field, the collapsible create/edit form
     * with its buttons, and the compatible-packages table, then links them through listeners.
     */
    private JComponent createLeftUI()
    {
        JComponent left = Box.createVerticalBox();

        JComponent coursTblBox = Box.createVerticalBox();
        coursTblBox.setBorder(new TitledBorder("Cours existants"));

        // The maximum size is capped at the preferred size so the horizontal box does not stretch
        // the ten-column field.
        searchFilter = new JTextField(10)
        {
            @Override
            public Dimension getMaximumSize()
            {
                return getPreferredSize();
            }
        };
        searchFilter.setToolTipText("Rechercher par nom ...");

        // Pressing Enter in the search field or clicking searchButton clicks its source, the "Par
        // nom" radio button set below. That click reruns the name query with the field's current
        // text.
        GenericAbstractAction<JRadioButton> searchAction = new GenericAbstractAction<JRadioButton>(null, "", Icons.cours_search,
                "Rechercher parmi les cours", KeyEvent.VK_G)
        {
            public void actionPerformed(ActionEvent e)
            {
                if(source != null) source.doClick();
            };
        };
        UIHelper.setEnterAction(searchFilter, searchAction);

        Box filtersBox = Box.createHorizontalBox();
        ButtonGroup filtersBG = new ButtonGroup();

        // Button index i maps to case i of the switch below; for example filterRBs[4],
        // "Aujourd'hui", gets Query.coursToday.
        JRadioButton[] filterRBs = new JRadioButton[7];
        filterRBs[0] = new JRadioButton("Passés");
        filterRBs[0].setToolTipText("Cours des années précédentes");
        filterRBs[1] = new JRadioButton("Valides");
        filterRBs[1].setToolTipText("Cours dispensés en ce moment");
        filterRBs[2] = new JRadioButton("Futurs");
        filterRBs[2].setToolTipText("Cours de l'année prochaine");
        filterRBs[3] = new JRadioButton("Stages");
        filterRBs[3].setToolTipText("Cours dispensés dans le cadre de stages en cours ou à venir");
        filterRBs[4] = new JRadioButton("Aujourd'hui");
        filterRBs[4].setToolTipText("Cours dispensés aujourd'hui");
        filterRBs[5] = new JRadioButton("Maintenant");
        filterRBs[5].setToolTipText("Cours dispensés maintenant");
        filterRBs[6] = new JRadioButton("Par nom");

        for(int i = 0; i < filterRBs.length; ++i)
        {
            final int index = i;
            JRadioButton filterRButton = filterRBs[i];
            filterRButton.setOpaque(false);
            filtersBG.add(filterRButton);
            filtersBox.add(filterRButton);

            Query q;
            switch(index)
            {
                case 0: q = Query.coursPast; break;
                case 1: q = Query.coursValid; break;
                case 2: q = Query.coursFuture; break;
                case 3: q = Query.coursStage; break;
                case 4: q = Query.coursToday; break;
                case 5: q = Query.coursNow; break;
                case 6: q = Query.coursName; break;
                // Not reached, since the loop only produces indexes 0 to 6.
                default: UIHelper.logger.logError("Internal", null); q = null; break;
            }
            final Query q_field = q;

            ActionListener rbAl = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Only the name query takes a parameter. It reads the search text when the
                    // button is clicked, so editing the text and pressing Enter runs the query
                    // again.
                    if(q_field == Query.coursName)
                    {
                        coursTbl.setQuery(q_field, searchFilter.getText());
                    }
                    else
                    {
                        coursTbl.setQuery(q_field);
                    }
                }
            };

            filterRButton.addActionListener(rbAl);
            
            // With DEFAULT_FILTER_QUERY set to coursToday this matches at i = 4. setSelected does
            // not fire action listeners, so the action calls rbAl directly with a null event.
            if(q_field == DEFAULT_FILTER_QUERY)
            {
                selectDefaultQuery = new AbstractAction()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        filterRButton.setSelected(true);
                        rbAl.actionPerformed(null);
                    }
                };
            }
        }
        
        // Links searchAction to the "Par nom" button so Enter and the search button both run the
        // name query.
        searchAction.setSource(filterRBs[6]);

        JButton searchButton = new JButton(searchAction);
        searchButton.setIcon(Icons.cours_search.menuIco());

        filtersBox.add(searchFilter);
        filtersBox.add(searchButton);

        coursTblBox.add(filtersBox);

        // Columns taken from the joined cours and professeur views, in display order.
        List<Col> colsToDisplay = Arrays.asList(
                Col.nom_stage,
                Col.nom_cours,
                Col.jours, Col.debut_heure, Col.fin_heure, Col.nom, Col.prenom, Col.debut, Col.fin, Col.nom_discipline, Col.nom_categorie,
                Col.commentaire);

        coursTbl = new QueryTable(new TableView[]{TableView.cours, TableView.professeur}, null, colsToDisplay, null);

        JScrollPane jsp = new JScrollPane(coursTbl);
        // Makes the scroll pane and its viewport transparent so the titled box background shows
        // through.
        jsp.setOpaque(false);
        jsp.getViewport().setOpaque(false);

        coursTblBox.add(jsp);

        left.add(coursTblBox);

        // create cours UI
        JComponent coursForm = new JPanel();
        coursForm.setBorder(new TitledBorder("Créer ou modifier un cours"));
        coursForm.setLayout(new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS, 2)
        {
            boolean firstCall = true;

            @Override
            public void layoutContainer(Container parent)
            {
                super.layoutContainer(parent);
                if(firstCall)
                {
                    firstCall = false;
                    UIHelper.addGridLinesTo(coursForm);
                }
            }
        });
        coursForm.setOpaque(false);

        // Runs whenever category or discipline changes in the form. When both are set, it reloads
        // packCDTbl with that pair; when either is null, it empties the table.
        PropertyChangeListener updCDTbl = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                Integer cat = (Integer) dbf.getValue(Col.id_categorie);
                Integer dis = (Integer) dbf.getValue(Col.id_discipline);

                if(cat != null && dis != null)
                {
                    packCDTbl.setParams(cat, dis);
                }
                else
                {
                    packCDTbl.empty();
                }
            }
        };

        // Defaults are filled before the listeners are attached, so updCDTbl does not run while
        // packCDTbl is still null.
        dbf.fillWithDefault();
        dbf.addValueChangedListener(Col.id_categorie, updCDTbl);
        dbf.addValueChangedListener(Col.id_discipline, updCDTbl);

        // The form panel is built from two custom groups, dates and hours, then category,
        // discipline and professor, each with its own label strings.
        formCollaps = new CollapsiblePanel("Créer / Modifier", dbf.getPanel(
                dbf.new CustomizedInterface(Arrays.asList("Quand ?", "du ", " au ", " de ", " à "), Col.debut, Col.fin, Col.debut_heure, Col.fin_heure),
                dbf.new CustomizedInterface(Arrays.asList("Catégorie :", "", "Discipline :", "Prof :"), Col.id_categorie, Col.id_discipline, Col.id_professeur)));

        left.add(formCollaps);

        Box formButtons = Box.createHorizontalBox();
        formButtons.add(Box.createHorizontalGlue());

        JButton create = new JButton(insertCours);
        formButtons.add(create);
        formButtons.add(Box.createHorizontalStrut(15));

        // Edit, delete and attendance start disabled; the selection listener enables them once a
        // course row is selected.
        editCours.setEnabled(false);
        JButton edit = new JButton(editCours);
        formButtons.add(edit);
        formButtons.add(Box.createHorizontalStrut(15));
        
        deleteCours.setEnabled(false);
        JButton delete = new JButton(deleteCours);
        
        formButtons.add(delete);
        formButtons.add(Box.createHorizontalStrut(15));

        saisirPresences.setEnabled(false);
        JButton pres = new JButton(saisirPresences);
        
        formButtons.add(pres);

        left.add(formButtons);


        left.add(Box.createVerticalGlue());
        
        coursTbl.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent lse)
            {
                // Skips intermediate events so one mouse selection is handled once.
                if(lse.getValueIsAdjusting()) return;
                selCours = coursTbl.<Cours>getSelectedObject(Cours.factory);
                boolean selected = selCours != null;
                editCours.setEnabled(selected);
                deleteCours.setEnabled(selected);
                saisirPresences.setEnabled(selected);
                if(!selected) 
                {
                    selCours = null;
                }
                else
                {
                    // A course with a null id is only logged with its model row and is not loaded
                    // into the form, although the actions above stay enabled.
                    if(selCours.id_cours == null)
                    {
                        UIHelper.logger.logWarning("Null id at row " + UIHelper.getSelectedModelRow(coursTbl), null);
                    }
                    else
                    {
                        dbf.setToUpdate(selCours);
                    }
                }
            }
        });

        // Built after the form listeners that use it, which is allowed because they only read
        // packCDTbl when a value changes.
        packCDTbl = new QueryTable(null, null, Query.packagesCatDis);
        JComponent packCDTblH = packCDTbl.headerPanel();
        packCDTblH.setBorder(new TitledBorder("Forfaits compatibles"));
        left.add(packCDTblH);

        return left;
    }

    @Override
    public void select()
    {
        // Builds the UI on the first selection only; later selections change nothing.
        if(!initialized)
        {
            initialized = true;
            initialUpdate();
        }
    }

    @Override
    public void deselect()
    {

    }

    @Override
    public void initialUpdate()
    {
        // createLeftUI must run first because it assigns selectDefaultQuery, which then runs the
        // "today" filter to fill the course table.
        add(createLeftUI());
        dbf.initialUpdate();
        selectDefaultQuery.actionPerformed(null);
    }
}
