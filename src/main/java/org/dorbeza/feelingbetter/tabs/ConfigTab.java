/*
 * Builds a scrollable configuration tab, but only on its first select. The tab holds two export
 * rows, collapsible editors for five lookup tables, and a free-text query runner. Both export rows
 * submit a select through QueryParams, and when no exception comes back they hand the ResultSet to
 * Export.exportAndSave. select builds the UI once and then starts loading each of the five tables,
 * which createUI must assign first. The query runner builds its QueryParams from the text field on
 * each click and sends it to QueryThreadPool with the action itself as consumer.
 */
package org.dorbeza.feelingbetter.tabs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.dorbeza.feelingbetter.io.Export;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.io.db.transport.QueryThreadPool;
import org.dorbeza.feelingbetter.model.autogen.Categorie;
import org.dorbeza.feelingbetter.model.autogen.Discipline;
import org.dorbeza.feelingbetter.model.autogen.Reduction;
import org.dorbeza.feelingbetter.model.autogen.Salle;
import org.dorbeza.feelingbetter.model.autogen.Stage;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.components.CollapsiblePanel;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.QueryTableModel;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.GenericAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.GenericIcons;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.Tab;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class ConfigTab extends JScrollPane implements Tab {

	protected boolean firstSelect = true;
	/**
	 * These five tables stay null until createUI runs on the first select.
	 */
	protected QueryTable stageTbl, reducTbl, catTbl, discTbl, salleTbl;

	public ConfigTab() {
		super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	private JComponent createUI() {
		Box main = new Box(BoxLayout.PAGE_AXIS);

		final ComponentFactory.VJComboBox<TableView> tables = new ComponentFactory.VJComboBox<>(TableView.values());
		final JButton exportButton = new JButton(new MyAbstractAction("Exporter", Icons.app_db_update, "", -1) {

			@Override
			public void actionPerformed(ActionEvent ae) {
				TableView table = tables.getValue();
				// The query is looked up by the enum name plus "S". For table view stage,
				// valueOf("stageS") is tried first, and if Query has no such constant a
				// SimpleSelect named "stageSelect" is built from the view's own select text.
				String qName = table.name() + "S";
				Datasource.Select q;
				try {
					q = Query.valueOf(qName);
				} catch (IllegalArgumentException iae) {
					q = new Datasource.SimpleSelect(qName + "elect", table.getSelectQ());
				}
				new QueryParams.SelectParams(q).submit(new QueryConsumer.SelectConsumer() {

					@Override
					public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc)
							throws SQLException {
						// When the query failed, no export dialog or file is produced.
						if (exc != null) {
							return false;
						}

						Export.exportAndSave(ConfigTab.this, result);
						return true;
					}
				});
			}

		});

		JComponent exportBox = UIHelper.createBox(BoxLayout.LINE_AXIS, "Export", tables,
				Box.createHorizontalStrut(10), exportButton);

		main.add(exportBox);

		main.add(new JSeparator());

		final ComponentFactory.VJComboBox<Datasource.Select> comptaQueries = new ComponentFactory.VJComboBox<>(
				new Datasource.Select[] { Query.paiementsCompta, Query.achatsCompta, Query.devisCompta,
						Query.facturesCompta, Query.presencesCompta, Query.profsCompta });
		final ComponentFactory.NVMV<Date> debut = ComponentFactory.getDatePicker();
		final ComponentFactory.NVMV<Date> fin = ComponentFactory.getDatePicker();

		final JButton comptaExportButton = new JButton(new MyAbstractAction("Exporter", Icons.app_db_update, "", -1) {
			@Override
			public void actionPerformed(ActionEvent ae) {
				Datasource.Select q = comptaQueries.getValue();
				// The period ends with the last second of the Fin day, so that day is counted whole.
				Date end = fin.getValue();
				// A null Fin is passed unchanged. Debut is never adjusted, so it keeps the time
				// the picker gives. For example, a Fin set at midnight becomes 23:59:59 of that
				// same day.
				if (end != null) {
					Calendar c = Calendar.getInstance();
					c.setTime(end);c.set(Calendar.HOUR_OF_DAY, 23);c.set(Calendar.MINUTE, 59);c.set(Calendar.SECOND, 59);
					end = c.getTime();
				}
				// The two dates become the query's parameters in the order debut, end, and either
				// one may be null.
				new QueryParams.SelectParams(q, debut.getValue(), end)
						.submit(new QueryConsumer.SelectConsumer() {

					@Override
					public boolean consume(QueryParams<ResultSet> submitted, ResultSet result, Exception exc)
							throws SQLException {
						if (exc != null) {
							return false;
						}

						Export.exportAndSave(ConfigTab.this, result);
						return true;
					}
				});
			}
		});
		JComponent comptaBox = UIHelper.createBox(BoxLayout.LINE_AXIS, "Compta", comptaQueries,
				Box.createHorizontalStrut(5), debut.getView(), fin.getView(), Box.createHorizontalStrut(5),
				comptaExportButton, Box.createHorizontalGlue());
		{
			// The compta row takes the export row's height but keeps its own preferred width, so
			// the two rows line up even though the date pickers make this row taller.
			Dimension d = comptaBox.getPreferredSize();
			d.height = exportBox.getPreferredSize().height;
			comptaBox.setPreferredSize(d);
		}

		main.add(comptaBox);

		main.add(new JSeparator());

		{
			Box stageBox = Box.createVerticalBox();
			// Each of the five sections follows the same pattern: a QueryTable bound to a
			// TableView, its header panel built with all flags true, and a CollapsiblePanel around
			// it. The rows load later, in select.
			stageTbl = new QueryTable(Stage.columns, null, TableView.stage);
			stageBox.add(stageTbl.headerPanel(true, true, true));
			main.add(new CollapsiblePanel("Stages", stageBox));
		}

		main.add(new JSeparator());

		{
			Box reducBox = Box.createVerticalBox();
			reducTbl = new QueryTable(Reduction.columns, null, TableView.reduction);
			reducBox.add(reducTbl.headerPanel(true, true, true));
			main.add(new CollapsiblePanel("Réductions", reducBox));
		}

		main.add(new JSeparator());

		{
			Box catBox = Box.createVerticalBox();
			catTbl = new QueryTable(Categorie.columns, null, TableView.categorie);
			catBox.add(catTbl.headerPanel(true, true, true));
			main.add(new CollapsiblePanel("Catégories", catBox));
		}

		main.add(new JSeparator());

		{
			Box discBox = Box.createVerticalBox();
			discTbl = new QueryTable(Discipline.columns, null, TableView.discipline);
			discBox.add(discTbl.headerPanel(true, true, true));
			main.add(new CollapsiblePanel("Disciplines", discBox));
		}

		main.add(new JSeparator());

		{
			Box salleBox = Box.createVerticalBox();
			salleTbl = new QueryTable(Salle.columns, null, TableView.salle);
			salleBox.add(salleTbl.headerPanel(true, true, true));
			main.add(new CollapsiblePanel("Salles", salleBox));
		}

		main.add(new JSeparator());

		{
			final Box customBox = Box.createVerticalBox();
			Box customForm = Box.createHorizontalBox();
			final JTextField jtf = new JTextField();
			customForm.add(jtf);
			// The result table starts with an empty model and only gets rows when the statement
			// returns a result set.
			final QueryTable customTbl = new QueryTable(new QueryTableModel());
			final JLabel result = new JLabel();

			final JButton submit = new JButton(new CustomSubmitAction(jtf) {

				@Override
				public boolean consume(QueryParams<PreparedStatement> submitted, PreparedStatement res, Exception e) {
					try {
						if (e != null) {
							throw e;
						}

						if (res.getResultSet() != null) {
							customTbl.getModel().setResultSet(res.getResultSet());
						}
						// For a statement that returns rows, JDBC's getUpdateCount gives -1, so
						// the label then reads "Succès! -1".
						result.setText("Succès! " + res.getUpdateCount());
						return true;
					} catch (Exception exc) {
						UIHelper.logger.logError("User custom request failed.", null);
						String s = exc.toString();
						// The label is capped at 200 characters, so a 350-character message shows
						// only its first 200.
						if (s.length() > 200) {
							s = s.substring(0, 200);
						}
						result.setText(s);
						return true;
					}
				}
			});
			customForm.add(submit);
			customBox.add(customForm);
			customBox.add(customTbl.headerPanel(false, false, false));
			customBox.add(result);
			main.add(new CollapsiblePanel("Requête spéciale", customBox));
		}
		main.add(Box.createVerticalGlue());

		return main;
	}

	/**
	 * An action that also consumes its own result: a click sends the stored source to
	 * QueryThreadPool, with this action as the consumer.
	 */
	public static abstract class SubmitAction<R> extends GenericAbstractAction<QueryParams<R>> implements
			QueryConsumer<R> {

		public SubmitAction(QueryParams<R> source) {
			super(source);
		}

		public SubmitAction(QueryParams<R> source, String text, GenericIcons icon, String desc, int mnemonic) {
			super(source, text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// source must be non-null by now. CustomSubmitAction assigns it just before calling
			// this method.
			QueryThreadPool.submit(source, this);
		}

		@Override
		public abstract boolean consume(QueryParams<R> submitted, R result, Exception exc) throws SQLException;
	}

	private static abstract class CustomSubmitAction extends SubmitAction<PreparedStatement> {

		private JTextField jtf;

		public CustomSubmitAction(JTextField jtf) {
			// The source starts as null and is replaced on every click.
			super(null, "Exécuter", Icons.app_db_commit, "Soumettre la requête à la base de données", -1);
			this.jtf = jtf;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A new params object is built on each click, so the text currently in the field runs
			// under the name "UserQuery", and any earlier query text is dropped.
			source = new QueryParams<>(new Datasource.SimpleDatasource("UserQuery", jtf.getText()));
			super.actionPerformed(e);
		}
	}

	@Override
	public void select() {
		// The flag is cleared before the build, so later selects keep the same UI. initialUpdate
		// must follow setViewportView because createUI is what assigns the five tables.
		if (firstSelect) {
			firstSelect = false;
			setViewportView(createUI());
			stageTbl.initialUpdate();
			reducTbl.initialUpdate();
			catTbl.initialUpdate();
			discTbl.initialUpdate();
			salleTbl.initialUpdate();
		}
	}

	@Override
	public void deselect() {

	}
}
