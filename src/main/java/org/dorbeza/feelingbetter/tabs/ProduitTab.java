/*
 * A Swing tab that lists the currently valid products of one type and offers a form to create,
 * edit or delete them. The UI is built only on the first select() call. The form widgets copy
 * their values into shared fields (type, nom, prix, dates, regexes, nbCours) through
 * property-change listeners, and the three actions read those fields. Selecting a table row loads
 * that product into the widgets and keeps a snapshot in valuesToUpdate, so that the edit action
 * writes only the columns that differ. The type radio buttons set type and isPackage, show or hide
 * the package section, and change the table's query.
 */
package org.dorbeza.feelingbetter.tabs;

import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Savepoint;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.model.ProduitHelper;
import org.dorbeza.feelingbetter.model.autogen.PackageDesc;
import org.dorbeza.feelingbetter.model.autogen.ProduitDesc;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.components.ChoicePanel;
import org.dorbeza.feelingbetter.ui.components.MultiTableForm;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.Tab;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.gjt.sp.jedit.gui.VariableGridLayout;

/**
 * 
 * UI To display/add Produits
 *
 */
public class ProduitTab extends Box implements Tab {

	/**
	 * Makes select() build the UI once, on its first call.
	 */
	private boolean firstSelect = true;

	// Fields for forfaits
	protected QueryTable currentP;

	/**
	 * Product id taken from column 0 of the selected row, or -1 when no row is selected.
	 */
	protected Integer selectedId = -1;// uninitialized

	// Fields for forfaits and packages

	private boolean isPackage = true;
	/**
	 * These fields are written by the widget listeners and the type radio buttons, and read by the
	 * insert and edit actions.
	 */
	protected ProduitHelper.ProduitType type;
	protected String nom;
	protected Number prix;
	protected Date debut, fin;

	protected String catRegExp, discipRegExp;
	protected Integer nbCours;

	/**
	 * Same order as getValues(). The first five columns belong to produit_desc and the last three
	 * to package_desc, and editForfait relies on that split at index 5.
	 */
	protected Col[] names = new Col[] { Col.type, Col.nom_produit, Col.prix, Col.debut, Col.fin, Col.regex_categorie,
		Col.regex_discipline, Col.nb_cours };
	/**
	 * Row values saved when a row is selected, in the same order as getValues(). It is null when
	 * no row is selected.
	 */
	protected Object[] valuesToUpdate;

	/**
	 * Returns 8 values for package types and 5 for the others, so the edit loop visits only the
	 * columns that apply.
	 */
	protected Object[] getValues() {
		return isPackage() ? new Object[] { type, nom, prix, debut, fin, catRegExp, discipRegExp, nbCours } : new Object[] { type, nom,
			prix, debut, fin };
	}

	private static final Component H_SPACE = Box.createHorizontalStrut(15);

	protected final MultiTableForm<ProduitDesc, PackageDesc> form = new MultiTableForm<ProduitDesc, PackageDesc>(new ProduitDesc(),
		new PackageDesc());

	/**
	 * Checks the required fields in this order: type, nom, prix, debut, fin. Only the first
	 * missing one is reported. A fin before today and a fin before debut are checked one after the
	 * other, so when both hold, the later message about the date order is the one shown.
	 */
	Action insertForfait = new MyAbstractAction("Créer", Icons.forfait_add, null, 0) {
		@Override
		public void actionPerformed(ActionEvent ae) {
			String msg = null, fieldName = null;
			if (type == null) {
				fieldName = "";
				msg = "Veuillez choisir un type de produit (Inscription, etc.)";
			} else if (nom == null || nom.length() == 0) {
				fieldName = "Nom";
			} else if (prix == null) {
				fieldName = "Prix";
			} else if (debut == null) {
				fieldName = "Début";
			} else if (fin == null) {
				fieldName = "Fin";
			}
			if (fieldName != null) {
				if (msg == null) {
					msg = new StringBuilder("Veuillez remplir le champ '").append(fieldName).append("'.").toString();
				}
			} else {
				if (fin.before(new Date())) {
					msg = "Ce produit n'est déjà plus valide,Veuillez spécifier une date de fin dans le futur.";
				}
				if (fin.before(debut)) {
					msg = "La date de fin doit être supérieure à la date de début";
				}
			}
			if (msg != null) {
				JOptionPane.showMessageDialog(ProduitTab.this, msg, "Données obligatoires manquantes", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// Empty regexps match everything
			if (UIHelper.emptyToNull(catRegExp) == null) {
				catRegExp = ".*";
			}
			if (UIHelper.emptyToNull(discipRegExp) == null) {
				discipRegExp = ".*";
			}
			// The savepoint is taken before the first insert, so a rollback removes both the
			// produit_desc row and the package_desc row.
			Savepoint savepoint = null;
			try {
				savepoint = DatabaseHelper.get().setSavepoint();
				// The generated id of the product row becomes the key of the package row.
				int insertId = TableView.produit_desc.insertSmart(false, new Object[] { type.name(), nom, prix, debut, fin }).result()
					.intValue();
				if (isPackage()) {
					TableView.package_desc.insertSmart(false, new Object[] { insertId, type.name(), catRegExp, discipRegExp, nbCours })
						.result();
				}
				// Reached only when both inserts succeed. On a failure the product row is rolled
				// back, so no later commit keeps it without its package row.
				DatabaseHelper.get().commit();
				TableView.produit_desc.fireTableRowsInserted(insertId, insertId);
			} catch (SQLException | DatabaseHelper.AlreadyProcessedException e) {
				msg = "Le forfait n'a pas pu être inséré dans la base";
				UIHelper.logger.logError("inserting " + type + ":" + nom, e);
				try {
					DatabaseHelper.get().rollback(savepoint);
				} catch (SQLException e1) {
					UIHelper.logger.logError("", e1);
				}
				if (e instanceof SQLIntegrityConstraintViolationException) {
					NarrowOptionPane.showMessageDialog(ProduitTab.this, "Veuillez vérifier que tous les champs sont bien remplis.\n"
						+ "Détails : " + e.getMessage(), msg, JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	};

	/**
	 * For each position where the current value differs from the snapshot, updates that one column
	 * of the row whose id_produit equals selectedId. For example, if only the price changed, only
	 * i=2 differs, and produit_desc gets Col.prix set to the new amount.
	 */
	Action editForfait = new MyAbstractAction("Modifier le produit sélectionné", Icons.forfait,
		"Sauvegarder les modifications apportées au forfait", 0) {
		@Override
		public void actionPerformed(ActionEvent e) {
			TableView t;
			Object[] values = getValues();
			for (int i = 0; i < values.length; i++) {
				if (!UIHelper.eq(values[i], valuesToUpdate[i])) {
					// Indices 0 to 4 map to produit_desc columns and 5 to 7 map to package_desc
					// columns, following the names array.
					t = i < 5 ? TableView.produit_desc : TableView.package_desc;
					t.updateOne(true, Col.id_produit, selectedId, names[i], values[i]);
				}
			}
		}
	};

	/**
	 * Deletes the selected product after the user confirms. SQL errors are only logged. The action
	 * is enabled only while a row is selected.
	 */
	Action deleteForfait = new MyAbstractAction("Supprimer le produit sélectionné", Icons.forfait, null, 0) {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if (Dialogs.confirmDelete(ProduitTab.this)) {
					int id = selectedId;
					TableView.produit_desc.delete(id);
				}
			} catch (SQLException e1) {
				UIHelper.logger.logError("", e1);
			}
		}
	};

	/**
	 * Sets only the vertical layout. The content is added by createUI when the tab is first
	 * selected.
	 */
	public ProduitTab() {
		super(BoxLayout.PAGE_AXIS);
	}

	/**
	 * Builds three parts from top to bottom: the table of existing products with type radio
	 * buttons, the product and package form grids, and the button row. It then wires the
	 * row-selection listener and the type listener. type stays null until a radio button is
	 * clicked.
	 */
	private void createUI() {
		JComponent currentPBox = Box.createVerticalBox();
		currentPBox.setBorder(new TitledBorder("Packages existants"));

		Box typesBox = Box.createHorizontalBox();
		ButtonGroup typesBG = new ButtonGroup();

		ProduitHelper.ProduitType[] types = ProduitHelper.ProduitType.values();
		JRadioButton[] typeRBs = new JRadioButton[types.length];
		int typeRBIndex = 0;
		for (ProduitHelper.ProduitType type : types) {
			JRadioButton typeRadio = new JRadioButton(type.getUserFriendly());
			// The enum name is used as the action command, so typeListener can turn it back into
			// the enum with valueOf.
			typeRadio.setActionCommand(type.name());
			typeRadio.setOpaque(false);
			typeRBs[typeRBIndex++] = typeRadio;
			typesBG.add(typeRadio);
			typesBox.add(typeRadio);
		}
		currentPBox.add(typesBox);

		// The table shows the product columns followed by the package columns.
		List<Column> tableColumns = new ArrayList<Column>(ProduitDesc.columns);
		tableColumns.addAll(PackageDesc.columns);
		// The table starts on the package query with the parameter "%" and is re-queried by
		// typeListener once a type is chosen.
		currentP = new QueryTable(tableColumns, null, Query.packagesValidesType, "%");
		currentP.initialUpdate();
		JScrollPane jsp = new JScrollPane(currentP);
		jsp.setOpaque(false);
		jsp.getViewport().setOpaque(false);
		currentPBox.add(jsp);

		add(currentPBox);

		JComponent formBox = Box.createVerticalBox();
		formBox.setBorder(new TitledBorder("Créer ou modifier un produit"));

		final JComponent produitForm = new JPanel();
		// Adds the grid lines to produitForm during the first layout pass only. Later passes skip
		// this, so the lines are added a single time.
		VariableGridLayout gl = new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS, 2) {
			boolean firstCall = true;

			public void layoutContainer(Container parent) {
				super.layoutContainer(parent);
				if (firstCall) {
					firstCall = false;
					UIHelper.addGridLinesTo(produitForm);
				}
			};
		};
		produitForm.setLayout(gl);
		produitForm.setOpaque(false);

		produitForm.add(UIHelper.embedComp(new JLabel("  Nom  ")));

		final ComponentFactory.VJTextField nameTF = new ComponentFactory.VJTextField(50);
		// nom is refreshed from the field text each time the field's "value" property changes.
		nameTF.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				nom = nameTF.getText();
			}
		});

		produitForm.add(UIHelper.embedComp(UIHelper.smallerCompWithLabelInVBox("", nameTF)));

		produitForm.add(UIHelper.embedComp(new JLabel("  Prix (€)  ")));
		final ComponentFactory.VJFormattedTextField<BigDecimal> prixTF = ComponentFactory.getAmountField(10);
		prixTF.setColumns(10);
		prixTF.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The cast takes the amount field's value as a Number. The field is typed for
				// BigDecimal.
				prix = (Number) prixTF.getValue();
			}
		});

		produitForm.add(UIHelper.embedComp(UIHelper.smallerCompWithLabelInVBox("", prixTF)));

		produitForm.add(UIHelper.embedComp(new JLabel("  Dates  ")));
		Box datesBox = Box.createHorizontalBox();
		datesBox.add(H_SPACE);
		datesBox.add(new JLabel("Début"));
		datesBox.add(Box.createHorizontalStrut(15));

		final JDateChooser debutDC = ComponentFactory.getDatePicker();
		// debut follows the date chooser's "date" property. The same pattern is used for fin
		// below.
		debutDC.addPropertyChangeListener("date", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				debut = debutDC.getDate();
			}
		});

		datesBox.add(UIHelper.smallerCompInVBox(debutDC));

		datesBox.add(Box.createHorizontalStrut(15));
		datesBox.add(new JLabel("Fin"));
		datesBox.add(Box.createHorizontalStrut(15));

		final JDateChooser finDC = ComponentFactory.getDatePicker();
		finDC.addPropertyChangeListener("date", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fin = finDC.getDate();
			}
		});

		datesBox.add(UIHelper.smallerCompInVBox(finDC));
		datesBox.add(Box.createHorizontalGlue());

		produitForm.add(datesBox);
		formBox.add(produitForm);

		/*******************************************************************************************
		 * Packages-related fields
		 ******************************************************************************************/
		final JPanel packageForm = new JPanel();
		packageForm.setOpaque(false);
		VariableGridLayout gl2 = new VariableGridLayout(VariableGridLayout.FIXED_NUM_COLUMNS, 2) {
			boolean firstCall = true;

			public void layoutContainer(Container parent) {
				super.layoutContainer(parent);
				if (firstCall) {
					firstCall = false;
					UIHelper.addGridLinesTo(packageForm);
				}
			};
		};

		packageForm.setLayout(gl2);

		// Category
		packageForm.add(UIHelper.embedComp(new JLabel("  Catégories  ")));
		ChoicePanel cc = null;
		// valueChanged pushes the chosen category expression into catRegExp. The final copy
		// catChoice lets the selection listener set it back from a loaded row.
		cc = new ChoicePanel(Query.categorieS, true, true) {
			@Override
			public void valueChanged(String newValue) {
				catRegExp = newValue;
			}
		};

		packageForm.add(cc.getView());

		final ChoicePanel catChoice = cc;

		// Discipline
		packageForm.add(UIHelper.embedComp(new JLabel("  Disciplines  ")));
		ChoicePanel dc = null;
		// Same pattern for disciplines, writing into discipRegExp.
		dc = new ChoicePanel(Query.disciplineS, true, true) {
			@Override
			public void valueChanged(String newValue) {
				discipRegExp = newValue;
			}
		};

		packageForm.add(dc.getView());

		final ChoicePanel discipChoice = dc;

		// nb cours for forfait or carte
		packageForm.add(UIHelper.embedComp(new JLabel("  Nombre de cours  ")));
		// Overrides commitEdit so that an empty field commits null, which the tooltip presents as
		// open or unlimited.
		final JFormattedTextField nbCoursTF = new JFormattedTextField() {
			@Override
			public void commitEdit() throws ParseException {
				// Empty text is no number, which the Integer formatter refuses.
				if (getText().trim().isEmpty())
					setValue(null);
				else
					super.commitEdit();
			}
		};
		// Setting an Integer first makes the field install a formatter for Integer values. Setting
		// null afterwards clears the display but keeps that formatter.
		nbCoursTF.setValue(new Integer(0));
		nbCoursTF.setValue(null);
		nbCoursTF.setColumns(5);
		nbCoursTF
			.setToolTipText("Nombre de cours (par semaine si forfait, ou absolu pour une carte de cours). Laisser vide pour Open/Illimité.");
		nbCoursTF.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// nbCours becomes null when the field is cleared.
				nbCours = (Integer) nbCoursTF.getValue();
			}
		});

		packageForm.add(UIHelper.embedComp(UIHelper.smallerCompWithLabelInVBox("", nbCoursTF)));

		formBox.add(packageForm);

		add(formBox);

		// Forms buttons
		Box formButtons = Box.createHorizontalBox();
		formButtons.add(Box.createHorizontalGlue());

		// Insert
		final JButton create = new JButton(insertForfait);
		formButtons.add(create);

		formButtons.add(Box.createHorizontalStrut(15));

		// Maj
		editForfait.setEnabled(false);
		final JButton edit = new JButton(editForfait);
		formButtons.add(edit);

		formButtons.add(Box.createHorizontalStrut(15));

		// Delete
		deleteForfait.setEnabled(false);
		final JButton delete = new JButton(deleteForfait);
		formButtons.add(delete);
		add(formButtons);
		add(Box.createVerticalGlue());

		currentP.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while a selection is still being dragged.
				if (e.getValueIsAdjusting()) {
					return;
				}
				// A negative row means nothing is selected, so both actions are disabled and the
				// snapshot is cleared.
				int modelRow = UIHelper.getSelectedModelRow(currentP);
				boolean selected = modelRow >= 0;
				editForfait.setEnabled(selected);
				deleteForfait.setEnabled(selected);
				// Fill the form with the selected row
				if (!selected) {
					selectedId = -1;// unintialized
					valuesToUpdate = null;
				} else {
					selectedId = (Integer) currentP.getModel().getValueAt(modelRow, 0);// Column 0 is ID of row
					if (selectedId != null) {
						try {
							// Package types read their details through packageDetail; the other
							// types use the produit_desc detail query.
							Datasource.Select q = isPackage() ? Query.packageDetail : TableView.produit_desc.getDetailQ();
							ResultSet rs = q.retrieveData(selectedId);
							// Only the first result row is used. Setting the price, date and count
							// widgets fires their listeners, so those shared fields follow the
							// loaded row.
							if (rs.next()) {
								String _nom = rs.getString(Col.nom_produit.name());
								nameTF.setText(_nom);
								BigDecimal _prix = rs.getBigDecimal(Col.prix.name());
								prixTF.setValue(_prix);
								Date _debut = rs.getDate(Col.debut.name());
								debutDC.setDate(_debut);
								Date _fin = rs.getDate(Col.fin.name());
								finDC.setDate(_fin);
								if (isPackage()) {
									String _cat = rs.getString(Col.regex_categorie.name());
									if (catChoice != null) {
										catChoice.setCustomValue(_cat);
									}
									String _disc = rs.getString(Col.regex_discipline.name());
									if (discipChoice != null) {
										discipChoice.setCustomValue(_disc);
									}
									Integer _nbCours = (Integer) rs.getObject(Col.nb_cours.name());
									nbCoursTF.setValue(_nbCours);

									// The snapshot takes type from the current field rather than
									// from the row, and follows the order of names.
									valuesToUpdate = new Object[] { type, _nom, _prix, _debut, _fin, _cat, _disc, _nbCours };
								} else {
									valuesToUpdate = new Object[] { type, _nom, _prix, _debut, _fin };
								}

								// Returning here skips the "no row" log below.
								return;
							}
							UIHelper.logger.logError("Internal : " + q + " did not return any row for " + selectedId, null);
						} catch (SQLException e1) {
							UIHelper.logger.logError("", e1);
						}
					} else {
						UIHelper.logger.logWarning("Null id at row " + modelRow, null);
						valuesToUpdate = null;
					}
				}
			}
		});

		// Maps the radio's action command back to the enum and sets isPackage from
		// isForfaitOuCarteOuStage(). It then toggles the package form, relabels the three buttons,
		// and re-queries the table for that type name.
		ActionListener typeListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				type = ProduitHelper.ProduitType.valueOf(e.getActionCommand());
				setPackage(type.isForfaitOuCarteOuStage());
				System.out.println("changed type " + type + "," + isPackage());
				packageForm.setVisible(isPackage());
				create.setText("Créer " + type.getButtonText(false));
				edit.setText("Modifier " + type.getButtonText(true));
				delete.setText("Supprimer " + type.getButtonText(true));
				currentP.setQuery(isPackage() ? Query.packagesValidesType : Query.produitsValidesType, type.name());
			}
		};

		for (JRadioButton b : typeRBs) {
			b.addActionListener(typeListener);
		}
	}

	/**
	 * Builds the UI on the first call only. Later calls do nothing.
	 */
	@Override
	public void select() {
		if (firstSelect) {
			firstSelect = false;
			createUI();
		}
	}

	@Override
	public void deselect() {
	}

	/**
	 * Whether to show the package-related part or not
	 */
	public boolean isPackage() {
		return isPackage;
	}

	/**
	 * Only stores the flag. Showing or hiding the package form is done by typeListener.
	 */
	public void setPackage(boolean isPackage) {
		this.isPackage = isPackage;
	}
}
