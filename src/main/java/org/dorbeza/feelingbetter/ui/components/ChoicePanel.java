package org.dorbeza.feelingbetter.ui.components;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.ORMCreator;
import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.io.db.transport.QueryConsumer;
import org.dorbeza.feelingbetter.io.db.transport.QueryParams;
import org.dorbeza.feelingbetter.model.ResultSetIterator;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * An extensible ChoicePanel
 * 
 */
public class ChoicePanel implements QueryConsumer.SelectConsumer, ComponentFactory.NVMCV<String> {
	protected static final String ALL_SELECTED = ".*"; // What to return when
														// all
	// selected outside set parsing
	protected ComponentFactory.VJPanel<String> choicePanel;
	protected String separator;
	protected JTextField choicesTF;
	protected ActionListener pressCustomButton;
	protected List<String> availChoices;
	protected List<JCheckBox> checkBoxes;
	protected boolean custom;
	protected boolean all;
	protected boolean parseSet;
	private Pattern validChoice, choiceFinder;
	private String lastValue; // Optim
	protected JCheckBox chooseAllCB;

	/**
	 * 
	 * @param result
	 *            the choices to display
	 * @param custom
	 *            If the 'Custom' field should appear
	 * @param all
	 *            If the 'All' checkbox should appear
	 * @param parseSet
	 *            true if the query result must be parsed as a SET
	 *            resultSet
	 */

	public ChoicePanel(Iterator<?> result, boolean custom, boolean all, boolean parseSet) {
		// Passing no query parameters means nothing is submitted, and the UI is built straight
		// from the iterator.
		this((QueryParams.SelectParams) null, custom, all, parseSet);
		createUI(result);
	}

	public ChoicePanel(Datasource.Select query, boolean custom, boolean all) {
		this(new QueryParams.SelectParams(query), custom, all);
	}

	public ChoicePanel(QueryParams.SelectParams dbParams, boolean custom, boolean all) {
		this(dbParams, custom, all, false);
	}

	protected ChoicePanel(QueryParams.SelectParams dbParams, boolean custom, boolean all, boolean parseSet) {
		this.custom = custom;
		this.all = all;
		this.parseSet = parseSet;
		initUI();
		if (dbParams != null)
			dbParams.submit(this);
	}

	/**
	 * The method to implement to get this panel to work as a Consumer
	 * 
	 * @throws SQLException
	 */

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean consume(QueryParams<ResultSet> r, ResultSet rs, Exception reason) throws SQLException {
		// On a failed query the panel keeps no choices, and false is returned.
		if (reason != null)
			return false;

		Iterator<?> it;

		if (parseSet) {
			Vector<String> result = DatabaseHelper.parseEnum(rs);
			it = result.iterator();
		} else
			it = new ResultSetIterator(rs);

		createUI(it);

		// Relayout the parent once the content has changed
		Container parent = choicePanel.getParent();
		if (parent != null)
			parent.doLayout();

		return true;
	}

	public void initUI() {
		// SET values are comma-separated, and other values use "|".
		separator = parseSet ? "," : "|";
		choicePanel = new ComponentFactory.VJPanel<String>() {
			@Override
			public String getValue() {
				return ChoicePanel.this.getValue();
			}

			@Override
			public void setValue(String newValue) {
				ChoicePanel.this.setValue(newValue);
			}

			@Override
			public void setEnabled(boolean enabled) {
				boolean oldEnabled = isEnabled();
				super.setEnabled(enabled);
				// This only acts on a real transition. Disabling the panel first goes through
				// selectAll, then cascades the enabled state to the children.
				if (enabled != oldEnabled) {
					if (!enabled)
						selectAll();
					UIHelper.setEnabledHierarchy(enabled, this);
				}

			}
		};
		choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.PAGE_AXIS)); // Vertical box

		choicesTF = new ComponentFactory.VJTextField(30);
		choicePanel.setOpaque(false);
		chooseAllCB = new JCheckBox("Toutes");

		checkBoxes = new ArrayList<JCheckBox>();
		availChoices = new ArrayList<String>();

	}

	private void createUI(Iterator<?> it) {
		choicePanel.removeAll();
		ButtonGroup choicesBG = new ButtonGroup();

		JPanel standardPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)) {

			// Keeps the box layout from shrinking the panel below its preferred size
			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				// More than 7 components are likely to wrap onto a second row in the FlowLayout,
				// so the height is doubled to make room for it.
				if (getComponentCount() > 7)
					d.height *= 2; // Heuristic
				return d;
			}
		};

		standardPanel.setOpaque(false);

		JRadioButton standardRButton = new JRadioButton("Standard");
		standardRButton.setOpaque(false);
		standardRButton.setSelected(true);
		choicesBG.add(standardRButton);

		if (custom) {
			standardPanel.add(standardRButton);
		}

		chooseAllCB.setOpaque(false);

		if (all)
			standardPanel.add(chooseAllCB);

		// Choices read before a failure stay in the panel, and the error label is shown after
		// them.
		try {
			while (it.hasNext()) {
				String nom = it.next().toString();
				availChoices.add(nom);
				JCheckBox jcb = new JCheckBox(nom);
				jcb.setOpaque(false);
				standardPanel.add(jcb);
				checkBoxes.add(jcb);
			}

		} catch (RuntimeException e)
		{
			UIHelper.logger.logError("Fatal database error, displaying label.", null);
			standardPanel.add(new JLabel("Erreur de base de donn\u00e9e : " + e));
		}

		choicePanel.add(standardPanel);

		JPanel customPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		customPanel.setOpaque(false);

		final JRadioButton customRButton = new JRadioButton("Personnalis\u00e9");
		pressCustomButton = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Arming and then releasing the model makes it fire an action, as a real click
				// would. This selects the custom radio and runs its listeners.
				ButtonModel m = customRButton.getModel();
				m.setArmed(true);
				m.setPressed(true);
				m.setPressed(false);
				m.setArmed(false);
			}
		};

		customRButton.setOpaque(false);

		choicesBG.add(customRButton);

		customPanel.add(customRButton);

		// The text field stays read-only until "Personnalisé" is chosen.
		choicesTF.setEditable(false);

		// Add listener to TF
		choicesTF.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				setValue(choicesTF.getText());
			}
		});

		customPanel.add(choicesTF);

		if (custom)
			choicePanel.add(customPanel);

		final ActionListener checkBoxAl = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StringBuilder choicesBuilder = new StringBuilder();
				// Any unchecked box also clears the "All" checkbox.
				for (JCheckBox jcb : checkBoxes) {
					if (jcb.isSelected()) {
						if (choicesBuilder.length() > 0)
							choicesBuilder.append(separator);
						choicesBuilder.append(jcb.getText());
					} else
						// Also handles chooseAllCB
						chooseAllCB.setSelected(false);
				}

				// With "All" checked outside SET parsing, the value is the ALL_SELECTED pattern
				// instead of the joined list.
				setValue(chooseAllCB.isSelected() && !parseSet ? ALL_SELECTED : choicesBuilder.toString());
			}
		};

		for (JCheckBox jcb : checkBoxes) {
			jcb.addActionListener(checkBoxAl);
		}

		ActionListener standardOrCustomAL = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean enableStandard = true; // By default if source
				// undetermined
				switch (((JRadioButton) e.getSource()).getText().charAt(0)) {
				case 'S':
					enableStandard = true;
					break;
				case 'P':
					enableStandard = false;
					break;
				default:
					UIHelper.logger.logError("Internal : unrecognized event source", null);
					break;
				}

				chooseAllCB.setEnabled(enableStandard);
				if (!enableStandard)
					chooseAllCB.setSelected(false);

				for (JCheckBox jcb : checkBoxes) {
					jcb.setEnabled(enableStandard);
					if (!enableStandard)
						jcb.setSelected(false);
				}

				if (choicesTF != null) {
					choicesTF.setEditable(!enableStandard);
					// Switching back to Standard clears any custom text.
					if (enableStandard)
						choicesTF.setText("");
				}
			}
		};

		standardRButton.addActionListener(standardOrCustomAL);
		customRButton.addActionListener(standardOrCustomAL);
		chooseAllCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean selected = chooseAllCB.isSelected();
				for (JCheckBox jcb : checkBoxes) {
					jcb.setSelected(selected);
				}
				// Recompute the value from the boxes that were just updated.
				checkBoxAl.actionPerformed(e);
			}
		});

	}

	/**
	 * Sets the separator used between results (default '|', or ',' when
	 * parsing a SET)
	 * 
	 * @param separator
	 */
	public void setSeparator(String separator) {
		// Setting the patterns to null makes them rebuild lazily with the new separator on next
		// use.
		this.separator = separator;
		// Reevaluate regexps
		validChoice = choiceFinder = null;
	}

	@Override
	public ComponentFactory.VJPanel<String> getView() {
		return choicePanel;
	}

	public void valueChanged(String newValue) {
	}

	@Override
	public String getValue() {
		// The text field holds the current value, and checkbox clicks write into it through
		// setValue.
		return UIHelper.emptyToNull(choicesTF != null ? choicesTF.getText() : null);
	}

	private void setRegExps() {
		// This "|" is regex alternation between choice names, not the value separator. Each name is
		// quoted, so one like "Salsa (débutant)" matches itself.
		String ch = ORMCreator.separatedString(availChoices.stream().map(Pattern::quote).iterator(), "|");
		String sepRE = Pattern.quote(separator);
		// The whole value must be choices joined by the separator. For choices A and B with
		// separator ",", this is ((^|\Q,\E)(\QA\E|\QB\E))*, which accepts "A,B", "B" and the empty
		// string.
		validChoice = Pattern.compile("((^|" + sepRE + ")(" + ch + "))*");
		choiceFinder = Pattern.compile("(^|" + sepRE + ")(" + ch + ")($|" + sepRE + ")");
	}

	protected Pattern getValidRegExp() {
		if (validChoice == null)
			setRegExps();
		return validChoice;
	}

	protected Pattern getChoiceFinderRegExp() {
		if (choiceFinder == null)
			setRegExps();
		return choiceFinder;
	}

	protected void selectAll() {
		// The click checks 'All' from unchecked, so every choice ends up selected.
		chooseAllCB.setSelected(false);
		chooseAllCB.doClick();
	}

	@Override
	public void setValue(String newValue) {
		// Repeating the last value does nothing, which also stops the text field listener from
		// re-entering.
		if (!UIHelper.eq(lastValue, newValue)) {
			if (!UIHelper.eq(choicesTF.getText(), newValue)) {
				choicesTF.setText(newValue);
			}

			if (newValue != null) {
				if (getValidRegExp().matcher(newValue).matches()) {
					Matcher m = getChoiceFinderRegExp().matcher(newValue);
					List<String> toSelect = new ArrayList<String>();
					while (m.find()) {
						toSelect.add(m.group(2));
						// Restart one character before the match end, so the separator used up as
						// this match's trailing delimiter can serve as the next match's leading
						// one. This assumes a one-character separator. For example, with "a|b" the
						// first match is "a|", and the search resumes at the '|'. A match that
						// reaches the value's end, like the next one "|b", leaves nothing to search.
						if (m.end() == m.regionEnd())
							break;
						m.region(m.end() - 1, m.regionEnd());
					}

					// availChoices and checkBoxes are parallel lists filled together, so index i
					// refers to the same choice in both.
					for (int i = 0; i < checkBoxes.size(); i++) {
						checkBoxes.get(i).setSelected(toSelect.contains(availChoices.get(i)));
					}
				} else
					UIHelper.logger.log("Input %s did not match regexp %s", newValue, getValidRegExp());
			}
			// This subclass hook runs only when the value actually changes, including to null.
			valueChanged(newValue);
			// So do the "value" listeners registered on the view, a form's for instance.
			for (PropertyChangeListener l : choicePanel.getPropertyChangeListeners("value"))
				l.propertyChange(new PropertyChangeEvent(choicePanel, "value", lastValue, newValue));
		}
		// This is updated even when nothing changed, so the next call compares against this value.
		lastValue = newValue;
	}

	// User sets this value through 'Custom' button
	public void setCustomValue(String value) {
		// pressCustomButton exists only after createUI has run.
		if (custom && pressCustomButton != null)
			// Make sure the 'Custom' button is selected
			pressCustomButton.actionPerformed(null);
		setValue(value);
	}

	@Override
	public String getName() {
		return choicePanel.getName();
	}

	@Override
	public void setName(String name) {
		choicePanel.setName(name);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getView().addPropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getView().addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getView().removePropertyChangeListener(listener);
	}

}
