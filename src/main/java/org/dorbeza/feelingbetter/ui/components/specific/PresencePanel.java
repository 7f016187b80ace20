/*
 * Runs a modal dialog for recording which students attended one session date of a course, and
 * which prof taught that session. A single shared panel is created lazily by the static get
 * methods; the first load builds the UI, then a course is loaded either by id, through one joined
 * query, or from a given Cours object. setInstancesAndPresence fills the date combo and loads the
 * presence list model, while setLecon fetches or applies the course modification for the chosen
 * date and sets the prof combo. Students are added by name search or member number and drawn with
 * a status-coloured renderer; the save and delete actions write the prof change and the presences.
 * Query results arrive in consumer callbacks passed to submit.
 */
package org.dorbeza.feelingbetter.ui.components.specific;

import jadex.commons.gui.JValidatorTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.CoursHelper;
import org.dorbeza.feelingbetter.model.autogen.Cours;
import org.dorbeza.feelingbetter.model.autogen.CoursModif;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.model.autogen.Presence;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Also serves as the action listener for the two input fields; any other source makes
 * actionPerformed throw.
 */
public class PresencePanel implements ComponentFactory.InitialUpdate, ActionListener {

	/* ********************************** STATIC ******************************************** */

	protected static class PresenceCellRenderer extends JLabel implements ListCellRenderer<Presence> {

		/**
		 * Picked by getColor in priority order: a negative balance wins over a missing purchase,
		 * which wins over a missing medical certificate; green means none of these apply.
		 */
		protected static final Color DEBIT_COLOR = Color.RED;
		protected static final Color NO_FORFAIT = Color.ORANGE;
		protected static final Color CERTIF_COLOR = Color.MAGENTA;
		protected static final Color OK_COLOR = Color.GREEN;
		protected static final Color DEFAULT_COLOR = Color.BLACK;

		/**
		 * Same check order as getToolTip, so colour and tooltip describe the same problem; e.g. a
		 * student with balance -5 and no purchase is red, not orange. A null db_balance counts as
		 * not negative. n.eleve and n.eleve.personne must be set.
		 */
		protected static Color getColor(Presence n) {
			// TODO: note it's not the most robust way.
			if (n.eleve.personne.db_balance != null && n.eleve.personne.db_balance.signum() < 0)
				return DEBIT_COLOR;
			else if (n.id_achat == null)
				return NO_FORFAIT;
			else if (!n.eleve.certif_medic)
				return CERTIF_COLOR;
			else
				return OK_COLOR;
		}

		/**
		 * Same order as getColor, plus a last case: an otherwise valid presence without
		 * id_presence is reported as unsaved; null removes the tooltip.
		 */
		protected static String getToolTip(Presence n) {
			if (n.eleve.personne.db_balance != null && n.eleve.personne.db_balance.signum() < 0)
				return "Balance négative !";
			else if (n.id_achat == null)
				return "Pas de forfait !";
			else if (!n.eleve.certif_medic)
				return "Pas de certificat médical !";
			else if (n.id_presence == null)
				return "Pas encore sauvegardé";
			else
				return null;
		}

		/**
		 * A null id_presence marks a presence added in the dialog but not yet saved.
		 */
		protected static boolean isItalic(Presence n) {
			// presences not yet saved are shown in italic
			if (n.id_presence == null)
				System.err.println("Italic!!");
			if (n.id_presence == null)
				return true;
			return false;
		}

		/**
		 * One label is reused for every row, so text, tooltip, font and colours are all set on
		 * each call; otherwise they would carry over from the previous row.
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends Presence> list, Presence value, int index,
				boolean isSelected, boolean cellHasFocus) {
			String s = displayString(value);
			this.setText(s);
			this.setToolTipText(getToolTip(value));
			this.setFont(list.getFont().deriveFont(isItalic(value) ? Font.ITALIC : Font.PLAIN));
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				// When selected, the foreground comes from UIHelper.mediumColor applied to the
				// selection foreground and the status colour.
				setForeground(UIHelper.mediumColor(list.getSelectionForeground(), getColor(value)));
			} else {
				setBackground(list.getBackground());
				setForeground(getColor(value));
			}
			setEnabled(list.isEnabled());
			// A JLabel paints its background only when opaque, so without this the selection
			// background would not show.
			setOpaque(true);
			return this;
		}

	}

	/**
	 * Formats dates for the date combo: full weekday name, then day/month/two-digit year, in the
	 * default locale.
	 */
	public static final DateFormat shortDate = new SimpleDateFormat("EEEE dd/MM/yy");

	/* ********************************** SINGLETON ******************************************** */

	private static final int IDPERS_DISPLAY_LENGTH = 8;

	/**
	 * The one dialog shared by all callers; null until the first get call.
	 */
	protected static PresencePanel singleton;

	/**
	 * Returns null if no get call has happened yet.
	 */
	public static PresencePanel getSingleton() {
		return singleton;
	}

	public static PresencePanel get(Window parent, int idCours) {
		return get(parent, idCours, null);
	}

	/**
	 * The constructor only makes the dialog; setCours builds the UI on first use and loads the
	 * course. Later calls reuse the same dialog and replace the course shown. A negative idCours
	 * leaves input disabled.
	 */
	public static PresencePanel get(Window parent, int idCours, Date time) {
		if (singleton == null)
			singleton = new PresencePanel(parent);
		singleton.setCours(idCours, time);
		return singleton;
	}

	/**
	 * Like the id variant but with no lookup query; a null Cours just leaves input disabled.
	 */
	public static PresencePanel get(Window parent, Cours c, Date time) {
		if (singleton == null)
			singleton = new PresencePanel(parent);
		singleton.setCours(c, time);
		return singleton;
	}

	/* ********************************** INSTANCE ******************************************** */

	public static Date toHour(Date time) {
		// Truncates to the start of the hour in the default time zone: 14:37:12.500 becomes
		// 14:00:00.000.
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		return c.getTime();
	}

	/**
	 * Set by initialUpdate and checked by both setCours methods, so createUI runs only once.
	 */
	private boolean initialized;
	protected final JDialog view;
	protected Cours cours;
	/**
	 * The modification row for the shown date, or null when the course's own prof applies; the
	 * save action compares the prof combo against it.
	 */
	protected CoursModif coursModif;
	protected ComponentFactory.VJComboBox<Date> instancesCombo;
	protected QueryComboBox profsCombo;

	protected JList<Presence> presList;
	protected PresenceListModel presentModel;
	protected Search.EleveSearch inputNameField;
	protected JValidatorTextField inputCodeField;
	protected final JLabel countLabel = new JLabel();
	// avoid doing stupid things while setting date
	protected boolean ignoreDateChange;

	/**
	 * Only creates the modal dialog; the components are built later by initialUpdate.
	 */
	protected PresencePanel(Window parent) {
		view = new JDialog(parent, "Présences", Dialog.DEFAULT_MODALITY_TYPE);
	}

	/**
	 * The LEFT JOIN to cours_modif matches the same course and date, and the prof is joined on the
	 * substitute when present, else on the course's own prof. A course with no modification still
	 * yields one row.
	 */
	private void setCours(int idCours_, Date instance_) {

		if (!initialized)
			initialUpdate();

		// Input stays disabled until the presences for the new course have loaded.
		setUserCanInput(false);

		// forget the previous modification
		coursModif = null;

		if (idCours_ < 0)
			return;

		// get course with prof (or remplaçant) in one shot
		Datasource.Select s = new Datasource.SimpleSelect(//
				"leconDetail__", //
				"SELECT c.*, f.*, i.instance, i.id_remplacant FROM " + TableView.cours + " c"
						+ " LEFT JOIN " + TableView.cours_modif + " i" + " ON i." + Col.id_cours + " = " + "c."
						+ Col.id_cours + " AND i." + Col.instance + " = ?" + " LEFT JOIN " + TableView.professeur + " f"
						+ " ON IFNULL(i." + Col.id_remplacant + ",c." + Col.id_professeur + ") = f." + Col.id_personne
						+ " WHERE c." + Col.id_cours + "=?");

		// Parameter order follows the placeholders: the instance date for the join first, then the
		// course id for WHERE.
		new QueryParams.SelectParams(s, instance_, idCours_).submit(new QueryConsumer.SelectConsumer() {
			@Override
			public boolean consume(QueryParams<ResultSet> qp, ResultSet rs, Exception e) throws SQLException {
				if (e != null)
					return false;
				// No row means no course with that id, so the user is told and the dialog is
				// hidden.
				if (!rs.next()) {
					// TODO: message adapted to use case
					NarrowOptionPane.showMessageDialog(UIHelper.get().getMainWindow(), "Cours inexistant.");
					getView().setVisible(false);
					return true;
				}
				// The course is read from the CoursModif built out of the joined row, so one query
				// fills both.
				coursModif = CoursModif.depthOneFactory.create(rs);
				cours = coursModif.cours;
				// inflate instances and presences
				setInstancesAndPresence(instance_);
				// inflate remplacement; without a modification on that date, the course's own prof
				setLecon(coursModif.instance == null ? null : coursModif);
				return true;
			}
		});
	}

	/**
	 * No prof join here: with a date, the modification is fetched separately by setLecon(Date);
	 * without one, setInstancesAndPresence looks it up for the first upcoming date.
	 */
	protected void setCours(Cours c, Date d) {
		if (!initialized)
			initialUpdate();

		setUserCanInput(false);

		// forget the previous modification
		coursModif = null;

		if (c == null)
			return;

		cours = c;
		// inflate instances and presences
		setInstancesAndPresence(d);

		// query the remplaçant of the given instance
		if (d != null)
			setLecon(d);
	}

	/**
	 * With a date, the combo holds only that date and is disabled. Without one, it lists the
	 * session dates CoursHelper derives from the course's start, end and days, preselects the
	 * first one after now, and stays enabled. Either way the presences for the chosen date are
	 * then loaded.
	 */
	protected void setInstancesAndPresence(Date instance_) {
		Date instance = instance_;
		final Date begin = cours.debut;
		final Date end = cours.fin;
		final String jours = cours.jours;

		final boolean instanceWasGiven = instance != null;

		instancesCombo.setEditable(false);

		if (instanceWasGiven) {
			// The combo offers that date alone, so the presences added take it.
			instancesCombo.setModel(new DefaultComboBoxModel<Date>(new Date[] { instance }));
			instancesCombo.setValue(instance);
		} else {

			ComboBoxModel<Date> instances = CoursHelper.getCombo(begin, end, jours);

			Calendar target = Calendar.getInstance();
			// Raising the flag stops the combo listener from reloading presences while the model
			// is swapped.
			ignoreDateChange = true;
			instancesCombo.setModel(instances);
			ignoreDateChange = false;
			// first course after this moment
			instance = CoursHelper.firstCoursAfter(target.getTime(), begin, end, jours);
			instancesCombo.setValue(instance);
			// need to set the remplaçant first...
			setLecon(instance);

			setUserCanInput(instance != null);

			// stop if instance is null;
			if (instance == null) {
				// UNLIKELY REACHED: prevent error later
				UIHelper.logger.logWarning("Instance is still null", null);
				return;
			}
		}

		// A date fixed by the caller cannot be changed by the user.
		instancesCombo.setEnabled(!instanceWasGiven);

		// loads class list
		presentModel.loadPresencesFromDB(cours.id_cours, instance);

		getView().setEnabled(true);
	}

	/**
	 * The query result, or null when no modification exists, goes to setLecon(CoursModif), which
	 * drops it if the course or date shown has changed since the query was sent.
	 */
	protected void setLecon(final Date d) {
		new QueryParams.SelectParams(//
				Query.cours_modifFor, cours.id_cours, d).submit(new QueryConsumer.SelectConsumer() {
					@Override
					public boolean consume(QueryParams<ResultSet> qp, ResultSet rs, Exception e) throws SQLException {
						if (e != null)
							return false;
						CoursModif i;
						if (!rs.next())
							i = null;
						else
							i = CoursModif.factory.create(rs);
						setLecon(i);
						return true;
					}
				});
	}

	/**
	 * @param i
	 *            : may be null to use fallback professeur.
	 */
	protected void setLecon(CoursModif i) {
		// Null means no modification, so the course's own prof goes into the combo.
		if (i == null) {
			coursModif = i;
			UIHelper.logger
					.log(String.format("Got no remplacant for %s on %s", cours.nom_cours, instancesCombo.getValue()));
			profsCombo.setValue(cours.id_professeur);
		} else if (i.id_cours == null || !i.id_cours.equals(this.cours.id_cours) || i.instance == null
				|| !i.instance.equals(instancesCombo.getValue())) {
			// do not clear what might be done on the right cours/instance
			UIHelper.logger.logWarning("Ignored out-dated info: " + i, null);
		} else {
			// Reached only when the row matches both the current course and the date shown in the
			// combo.
			coursModif = i;
			UIHelper.logger
					.log(String.format("Got remplacant N°%d for %s on %s", i.id_remplacant, cours.nom_cours, i.instance));
			profsCombo.setValue(i.id_remplacant);
		}
	}

	/**
	 * Shows the list model's size; refreshed after each load, save and delete.
	 */
	protected void updateCountLabel() {
		countLabel.setText("Élèves sauvegardés : " + presentModel.getSize());
	}

	/**
	 * Builds, top to bottom: date combo, prof combo, presence list, the two input fields side by
	 * side, then the count label with save and delete buttons, and packs the dialog. Must run
	 * before any course loads, since loading uses the combos and the model.
	 */
	private void createUI() {
		Box pane = Box.createVerticalBox();

		// Every programmatic setValue raises ignoreDateChange, so only dates the user picks reach
		// the reload listener.
		instancesCombo = new ComponentFactory.VJComboBox<Date>() {
			@Override
			public void setValue(Date o) {
				ignoreDateChange = true;
				super.setValue(o);
				ignoreDateChange = false;
			}
		};
		// Shows dates with shortDate instead of Date.toString.
		instancesCombo.setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null && value instanceof Date)
					c.setText(shortDate.format((Date) value));
				return c;
			}
		});
		// A date picked by the user reloads both the presences and the modification for that date.
		instancesCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (ignoreDateChange)
					return;
				Date newInstance = instancesCombo.getValue();
				setUserCanInput(newInstance == null);
				presentModel.loadPresencesFromDB(cours.id_cours, newInstance);
				setLecon(newInstance);
			}
		});
		pane.add(instancesCombo);
		profsCombo = new QueryComboBox(false, Query.professeurS, 1, 2, 3);
		pane.add(profsCombo);

		// The override routes the model's setUserCanInput calls to the panel's and refreshes the
		// count each time.
		presentModel = new PresenceListModel() {
			@Override
			protected void setUserCanInput(boolean b) {
				PresencePanel.this.setUserCanInput(b);
				updateCountLabel();
			}
		};
		presList = new JList<Presence>(presentModel);
		presList.setCellRenderer(new PresenceCellRenderer());
		pane.add(new JScrollPane(presList));

		// input by name search or by member number
		inputNameField = new Search.EleveSearch();
		inputNameField.addActionListener(this);
		// Accepts only text that parses as an int: "42" passes, "4a2" or empty fails.
		inputCodeField = new JValidatorTextField(IDPERS_DISPLAY_LENGTH) {
			@Override
			protected boolean isInputValid() {
				try {
					Integer.parseInt(getText());
				} catch (NumberFormatException e) {
					return false;
				}
				return true;
			}
		};
		// Caps the width at its preferred size so the horizontal box does not stretch it.
		inputCodeField.setMaximumSize(inputCodeField.getPreferredSize());
		inputCodeField.addActionListener(this);
		pane.add(UIHelper.createHBox(inputNameField, inputCodeField));

		updateCountLabel();
		pane.add(UIHelper.createHBox(countLabel, Box.createHorizontalGlue(), new JButton(saveAction),
				new JButton(deleteAction)));

		// Only the heights are capped, so these stay one row high and the list takes the extra
		// vertical space.
		setMaxHeightToPref(instancesCombo);
		setMaxHeightToPref(profsCombo);
		setMaxHeightToPref(inputNameField);

		getView().setContentPane(pane);
		getView().pack();
	}

	/**
	 * Keeps the maximum width and replaces only the height.
	 */
	private static void setMaxHeightToPref(Container c) {
		Dimension d = c.getMaximumSize();
		d.height = c.getPreferredSize().height;
		c.setMaximumSize(d);
	}

	/**
	 * Saves the prof change first, then the presences. With no modification row, a changed prof
	 * inserts a REMPLACEMENT row and keeps a local copy so the next save updates it. Otherwise the
	 * existing row for this course and date is updated. An SQL failure is logged and presences are
	 * still saved.
	 */
	protected final Action saveAction = new MyAbstractAction("Sauvegarder", Icons.app_db_commit,
			"Enregistre les modifications et présences listées ci-dessus.", -1) {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (cours == null) {
				JOptionPane.showMessageDialog(getView(), "Pas encore prêt !");
				return;
			}

			// handle modif
			try {
				final Integer newProf = profsCombo.getValue();
				// Example: course prof 3, no modification, combo set to 7: a row is inserted;
				// saving again with 7 finds them equal and writes nothing.
				final Integer oldProf = coursModif != null ? coursModif.id_remplacant : cours.id_professeur;
				final Date instance = instancesCombo.getValue();
				if (!UIHelper.eq(newProf, oldProf)) {
					UIHelper.logger.log("Changing prof from " + oldProf + " to " + newProf);
					if (coursModif == null) {
						CoursModif.dummy.insertSmart(null, cours.id_cours, instance, "REMPLACEMENT", newProf);
						coursModif = new CoursModif(cours.id_cours, instance, "REMPLACEMENT", newProf, null);
					} else {
						coursModif.id_remplacant = newProf;
						System.err.println("coursModif after: " + coursModif);
						TableView.cours_modif.updateOne(true,//
								Col.id_cours, cours.id_cours, //
								Col.instance, instancesCombo.getValue(), //
								Col.id_remplacant, newProf);
					}
				}
			} catch (SQLException exc) {
				UIHelper.logger.logError("", exc);
			}

			// handle presence
			presentModel.savePresences();
			updateCountLabel();
		}
	};

	protected final Action deleteAction = new MyAbstractAction("Supprimer sélection", Icons.app_remove,
			"Supprime les présences sélectionnées ci-dessus et sauvegarde les autres.", -1) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The model removes the selected entries and saves the rest, as the tooltip says.
			presentModel.removeSelectedAndSave(presList.getSelectedValuesList());
			updateCountLabel();
		}
	};

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Both input fields report here, and the event source decides which path runs.
		if (inputNameField.equals(ae.getSource())) {
			if (inputNameField.isPopupVisible()) {
				// only trigger on explicit validation, not while the completion popup is shown
				UIHelper.logger.log("Ignored selection while popup was visible.");
				return;
			}
			Eleve eleve = inputNameField.getSelectedObject(Eleve.factory);
			if (eleve == null)
				// UNLIKELY
				return;
			// The same search selection yields both the Eleve and its Personne.
			eleve.personne = inputNameField.getSelectedObject(Personne.factory);
			addEleve(eleve);
		} else if (inputCodeField.equals(ae.getSource())) {
			Integer idPers;
			try {
				// Non-numeric text gives null, so no query is sent.
				idPers = Integer.parseInt(inputCodeField.getText());
			} catch (NumberFormatException nfe) {
				idPers = null;
			}
			// Looks the student up by id with its personne joined USING id_personne.
			if (idPers != null)
				new QueryParams.SelectParams(TableView.eleve.getDetailCustomQ("USING (" + Col.id_personne.name() + ")",
						TableView.personne), idPers).submit(new QueryConsumer.SelectConsumer() {

							@Override
							public boolean consume(QueryParams<ResultSet> qp, ResultSet rs, Exception e)
									throws SQLException {
								if (e != null)
									return false;
								if (rs.next()) {
									Eleve eleve = Eleve.factory.create(rs);
									eleve.personne = Personne.factory.create(rs);
									addEleve(eleve);
								} else
									Dialogs.failureDialog(getView(), "Pas d'adhérent avec ce numéro.", null);
								return true;
							}
						});
			// select the text so that the next input replaces it
			inputCodeField.selectAll();
		} else
			throw new IllegalArgumentException("Unknown source in " + this.getClass());
	}

	/**
	 * The new Presence has a null id, so it shows italic as unsaved, and takes the currently
	 * selected date. A course must already be loaded.
	 */
	public void addEleve(Eleve eleve) {
		Presence n = new Presence(null, eleve.id_personne, cours.id_cours, (Date) instancesCombo.getSelectedItem(),
				null, null);
		n.eleve = eleve;
		presentModel.add(n);
	}

	public JDialog getView() {
		return view;
	}

	@Override
	public void initialUpdate() {
		// Set before createUI, so a nested setCours call cannot build the UI twice.
		initialized = true;

		createUI();
		setUserCanInput(false);
		profsCombo.initialUpdate();
	}

	/**
	 * Only the list and the two actions are toggled; the combos and input fields stay enabled.
	 */
	protected void setUserCanInput(boolean b) {
		presList.setEnabled(b);
		saveAction.setEnabled(b);
		deleteAction.setEnabled(b);
	}

	/**
	 * Gives "nom prenom [product]", or "[pas de forfait]" without a purchase; a missing eleve or
	 * personne falls back to toString.
	 */
	public static String displayString(Presence n) {
		try {
			return "" + n.eleve.personne.nom + " " + n.eleve.personne.prenom + //
					" [" + ((n.id_achat == null) ? "pas de forfait" : getNomProduit(n)) + "]";
		} catch (NullPointerException npe) {
			UIHelper.logger.logWarning("Null eleve/personne in presence", npe);
			return n.toString();
		}
	}

	/**
	 * Falls back step by step: the product name, then the purchase id with its creation time, then
	 * the id alone when achat itself is null.
	 */
	public static String getNomProduit(Presence n) {
		try {
			return n.achat.produit.nom_produit;
		} catch (NullPointerException npe) {
			UIHelper.logger.logWarning("Null produit in presence.achat " + npe.getMessage(), null);
			try {
				return "Achat N°" + n.id_achat + " du " + n.achat.ctime;
			} catch (NullPointerException npebis) {
				UIHelper.logger.logWarning("Null achat in presence " + npebis.getMessage(), null);
				return "Achat N°" + n.id_achat;
			}
		}
	}

	/**
	 * Standalone launcher: opens the dialog for course 1, creates a UIHelper whose main window is
	 * that dialog, and ends the JVM when the dialog closes.
	 */
	public static void main(String[] args) throws SQLException {
		FeelingBetter.commonInit();
		final PresencePanel pp = PresencePanel.get(null, 1);
		new UIHelper() {
			@Override
			public Window getMainWindow() {
				return pp.getView();
			}
		};
		pp.getView().addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				System.out.println("CLOSED");
				System.exit(0);
			}

			@Override
			public void windowActivated(WindowEvent e) {
			}

		});
		// Disposal is what fires windowClosed, which exits the program.
		pp.getView().setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pp.getView().setVisible(true);
	}

}
