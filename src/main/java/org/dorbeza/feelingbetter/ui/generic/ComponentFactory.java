/*
 * Builds Swing input widgets that share one contract: a value to get and set, a name,
 * property-change listeners and a view component, so form code can treat any field alike. Each VJ
 * subclass turns its widget's own change signal into a VALUE_PROP property change with old and new
 * values. Those signals are document edits, action or item events, or the date chooser's "date"
 * property. Most subclasses keep the last value they reported so the next event has a correct old
 * value. The static factory methods set columns, dot-decimal number formats, date and time pickers
 * and composite boxes, using a shared popup and shared format instances. DelegateBox groups
 * several widgets behind one value delegate, and ScrollablePanel controls how a panel behaves
 * inside a scroll pane.
 */
package org.dorbeza.feelingbetter.ui.generic;

import com.toedter.calendar.IDateEditor;
import com.toedter.calendar.JCalendar;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;
import javax.swing.text.StyledDocument;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.db.Column;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.model.DataTypes;
import org.dorbeza.feelingbetter.model.autogen.Cours;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.ViewProvider;

public class ComponentFactory {

  /**
   * Property name that every widget here fires for value changes. It is also the name
   * JFormattedTextField uses for its own value property, so VJFormattedTextField gets these events
   * without firing them itself.
   */
  public static final String VALUE_PROP = "value";

  /**
   * These three signatures match the listener methods of java.awt.Component, so any Swing subclass
   * meets this interface with no extra code.
   */
  public interface FPC {

    void addPropertyChangeListener(PropertyChangeListener listener);
    void addPropertyChangeListener(String property, PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
  }

  public interface ValueModel<E> 
  {
    E getValue();
    void setValue(E newValue);
  }

  /**
   * Adds a name to the value contract; the Swing subclasses take getName and setName from
   * Component.
   */
  public interface NVM<E> extends ValueModel<E> {
    String getName();
    void setName(String name);
  }

  public interface InitialUpdate {
    void initialUpdate();
  }

  public interface NVMC<E>  extends NVM<E>, FPC {}
  public interface NVMV<E> extends NVM<E>, ViewProvider {}

  /**
   * The full contract returned by most factory methods: value, name, change listeners and a view.
   */
  public interface NVMCV<E> extends NVMC<E>, NVMV<E> {}

  /**
   * Plain value and name holder that notifies nobody when the value changes.
   */
  @Deprecated
  public static class SimpleNVM<E> implements NVM<E> {
    E value;
    String name;

    @Override
    public E getValue() {
      return value;
    }

    @Override
    public void setValue(E value) {
      this.value = value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }
  }

  public static class SimpleNVMC<E> extends SimpleNVM<E> implements NVMC<E> {
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
      pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
      pcs.addPropertyChangeListener(property, l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
      pcs.removePropertyChangeListener(listener);
    }

    /**
     * PropertyChangeSupport skips the event when old and new are equal and non-null. Setting "a"
     * over "a" notifies no one, while "a" over null fires (null, "a").
     */
    @Override 
    public void setValue(E newValue)
    {
      E oldValue = value;
      value = newValue;
      pcs.firePropertyChange(VALUE_PROP, oldValue, newValue);
    }
  }

  /**
   * Ignores ordinary setValue calls, so code writing through the common interface cannot change
   * it. Only setDummyValue stores a value and fires VALUE_PROP.
   */
  public static class DummyNVMC<E> extends SimpleNVMC<E> {
    @Override 
    public void setValue(E newValue)
    {
      // Do nothing.
    }

    // Special method to really update value.
    public void setDummyValue(E newValue) {
      super.setValue(newValue);
    }
  }

  /**
   * Holds a view supplied by the caller, so a plain model can be paired with any component.
   */
  public static class SimpleNVMCV<E> extends SimpleNVMC<E> implements NVMCV<E> {
    protected JComponent view;
    public SimpleNVMCV(JComponent view) {
      this.view = view;
    }
    @Override
    public JComponent getView() {
      return view;
    }
  }

  /**
   * One popup and editor pane serve every field. They are created on the first attachMousePopupTo
   * call and reused afterwards.
   */
  protected static JPopupMenu popup;
  protected static JEditorPane editorPane;
  /**
   * Builds the shared popup if needed, then adds a mouse listener that opens it below the given
   * field.
   */
  public static void attachMousePopupTo(final NVMV<?> nvmv) {
    if (popup == null) {
      editorPane = new JEditorPane();
      editorPane.setSize(300, Integer.MAX_VALUE);
      editorPane.setEditable(false);
      popup = new JPopupMenu();
      popup.setLayout(new BorderLayout());
      popup.add(new JScrollPane(editorPane));
    }
    nvmv.getView().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Click counts of 3 or more open the popup, so single clicks and double clicks keep their
        // normal editing behaviour.
        if (e.getClickCount() > 2) {
          showPopupBelow(nvmv);
        }
      }
    });
  }

  /**
   * Needs attachMousePopupTo to have built the shared editorPane and popup first, since both start
   * null. When the value is empty, the method returns and no popup appears.
   */
  public static void showPopupBelow(final NVMV<?> nvmv) {
    Object value = nvmv.getValue();
    if (UIHelper.emptyToNull(value) == null)
      return;
    editorPane.setText(value.toString());
    Dimension dp = popup.getPreferredSize();
    Dimension dt = nvmv.getView().getSize();
    // The width is at least 300 or the field's width, and the height is at most 100. For a field
    // 250 wide with a preferred popup height of 400, the popup is 300 by 100; for a field 450 wide
    // it is 450 wide.
    int w = Math.max(300, dt.width);
    int h = Math.min(100, dp.height);
    popup.setPopupSize(w, h);
    // Placing the popup at y equal to the field's height puts it just under the field, aligned to
    // its left edge.
    popup.show(nvmv.getView(), 0, dt.height);
  }

  /**
   * Comment fields are built exactly like text fields, including the popup rule for the maximum
   * length.
   */
  public static VJTextField getCommentField(Integer columns) {
    return getTextField(columns);
  }

  /**
   * A null column count falls back to DataTypes.DEFAULT_TEXT_LENGTH. Only a field sized exactly
   * DataTypes.MAX_TEXT_LENGTH gets the triple-click popup, which shows text too long for the
   * field.
   */
  public static VJTextField getTextField(Integer columns) {
    VJTextField vjtf = new VJTextField(
            columns == null ? DataTypes.DEFAULT_TEXT_LENGTH : columns);
    if (columns != null && columns == DataTypes.MAX_TEXT_LENGTH)
      attachMousePopupTo(vjtf);
    return vjtf;
  }

  /**
   * Starts from the default locale's symbols and forces '.' as the decimal separator and a space
   * as the grouping separator. Static initialisers run in textual order, so this block runs before
   * the format fields below take these symbols.
   */
  protected final static DecimalFormatSymbols dotSymbols = new DecimalFormatSymbols(Locale.getDefault());
  static {
    dotSymbols.setDecimalSeparator('.');
    dotSymbols.setMonetaryDecimalSeparator('.');
    dotSymbols.setGroupingSeparator(' ');
  }
  /**
   * Each format is created with the default locale's patterns, then given the dot symbols by
   * dotize. These instances are shared by every field that uses them.
   */
  public static final NumberFormat integerFormat = DotNumberFormat.getIntegerInstance();
  public static final NumberFormat paymentFormat = DotNumberFormat.getCurrencyInstance();
  /**
   * Has no grouping and keeps at most two fractional digits. For example, 3.14159 formats as
   * "3.14" and 1234.5 as "1234.5".
   */
  public static final NumberFormat amountFormat = new DecimalFormat("#####0.##", dotSymbols);
  public static final NumberFormat percentFormat = DotNumberFormat.getNumberInstance();
  public static final NumberFormat checkFormat = DotNumberFormat.getNumberInstance();

  /**
   * Only a DecimalFormat has replaceable symbols; any other NumberFormat is returned unchanged.
   * The same instance is returned, not a copy.
   */
  public static NumberFormat dotize(NumberFormat nf) {
    if (nf instanceof DecimalFormat)
      ((DecimalFormat) nf).setDecimalFormatSymbols(dotSymbols);
    return nf;
  }

  /**
   * Mirrors the NumberFormat factory methods, but every result is passed through dotize.
   */
  public static class DotNumberFormat {
    public static NumberFormat getInstance() {
      return dotize(NumberFormat.getInstance());
    }

    public static NumberFormat getNumberInstance() {
      return dotize(NumberFormat.getNumberInstance());
    }

    public static NumberFormat getCurrencyInstance() {
      return dotize(NumberFormat.getCurrencyInstance());
    }

    public static NumberFormat getIntegerInstance() {
      return dotize(NumberFormat.getIntegerInstance());
    }

    public static NumberFormat getPercentInstance() {
      return dotize(NumberFormat.getPercentInstance());
    }
  }
  static {
    // Percent values always show at least three fractional digits, so 0.5 is shown as "0.500".
    percentFormat.setMinimumFractionDigits(3);

    // Cheque numbers are padded with leading zeros up to the configured minimum digit count (7 if
    // unset). At most the configured maximum (8 if unset) integer digits are formatted, and
    // parsing stops at the decimal point.
    checkFormat.setMinimumIntegerDigits(Config.getInt(Config.C.inputChequeMinLen, 7));
    checkFormat.setMaximumIntegerDigits(Config.getInt(Config.C.inputChequeMaxLen, 8));
    checkFormat.setParseIntegerOnly(true);
  }

  /**
   * Shared formatter factories that wrap the integer and cheque formats for fields that take a
   * factory rather than a format.
   */
  public static final DefaultFormatterFactory integerFF = new
          DefaultFormatterFactory(new NumberFormatter(integerFormat));

  public static final DefaultFormatterFactory checkFF = new
          DefaultFormatterFactory(new NumberFormatter(checkFormat));

  /**
   * With no formatter factory, JFormattedTextField picks one from the class of the first value.
   * Setting 0 installs a number formatter, and setting null then clears the value while keeping
   * that formatter.
   */
  public static VJFormattedTextField<Integer> getIntField(Integer columns) {
    VJFormattedTextField<Integer> vJTF =
            new VJFormattedTextField<Integer>();
    vJTF.setValue(0);
    vJTF.setValue(null);
    vJTF.setColumns(
            columns == null ? DataTypes.DEFAULT_TEXT_LENGTH : columns);
    return vJTF;
  }

  @Deprecated
  public static VJFormattedTextField<Float> getFloatField(Integer columns) {
    VJFormattedTextField<Float> vJTF = new
            VJFormattedTextField<Float>();
    vJTF.setValue(0f);
    vJTF.setValue(null);
    vJTF.setColumns(
            columns == null ? DataTypes.DEFAULT_TEXT_LENGTH : columns);
    return vJTF;
  }

  /**
   * Same trick as getIntField: a BigDecimal zero selects the formatter, then null leaves the field
   * empty.
   */
  public static VJFormattedTextField<BigDecimal> getDecimalField(Integer columns) {
    VJFormattedTextField<BigDecimal> vJTF = new
            VJFormattedTextField<BigDecimal>();
    vJTF.setValue(new BigDecimal(0));
    vJTF.setValue(null);
    vJTF.setColumns(
            columns == null ? DataTypes.DEFAULT_TEXT_LENGTH : columns);
    return vJTF;
  }

  /**
   * Uses the shared two-decimal amountFormat, and setValueClass makes parsed input come back as
   * BigDecimal.
   */
  public static VJFormattedTextField<BigDecimal> getAmountField(Integer columns) {
    NumberFormatter amountFmtter = new NumberFormatter(amountFormat);
    amountFmtter.setValueClass(BigDecimal.class);
    VJFormattedTextField<BigDecimal> vJTF = new VJFormattedTextField<BigDecimal>(amountFmtter);
    vJTF.setColumns(
            columns == null ? DataTypes.DEFAULT_TEXT_LENGTH : columns);
    return vJTF;
  }

  public static VJFormattedTextField<Float> getPercentField(Integer columns) {
    NumberFormatter percentFmtter = new NumberFormatter(percentFormat);
    // Parsed input comes back as the Float the field is typed for, not a Long or Double.
    percentFmtter.setValueClass(Float.class);
    VJFormattedTextField<Float> vJTF = new
            VJFormattedTextField<Float>(percentFmtter);
    vJTF.setColumns(
            columns == null ? DataTypes.DEFAULT_TEXT_LENGTH : columns);
    return vJTF;
  }

  /**
   * The field builds its formatter from the shared checkFormat, so padding and digit limits follow
   * the configured cheque lengths. The length given is used only as the visible column count.
   */
  public static NVMCV<Number> getChequeField(int length) {
    VJFormattedTextField<Number> jtf = new VJFormattedTextField<Number>(
            checkFormat);
    jtf.setColumns(length);
    return jtf;
  }

  public static VJCheckBox getCheckBox() {
    return new VJCheckBox();
  }

  /**
   * A non-mandatory column lets the combo stay empty. The query is looked up by name: the foreign
   * column name with "S" appended, so a foreign name "X" selects the query named "XS".
   */
  public static QueryComboBox defaultQueryComboBox(Column c) {
    return new QueryComboBox(
            c.isMandatory() ? false : true /* empty is ok */,
            Query.valueOf(DatabaseHelper.getForeignColName(
            c.getCol().name()) + "S"));
  }

  /**
   * Puts the stage combo, a 20-pixel gap and a button into one DelegateBox. The box's value, name
   * and listeners are those of the combo, if the combo implements NVMCV.
   */
  public static NVMCV<?> getStageField(Column c) {
    final QueryComboBox stageCombo = defaultQueryComboBox(c);
    JButton stageButton;
    stageButton = new JButton(new MyAbstractAction("Voir tous les cours",
            null, null, -1) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The combo's value is read when the button is clicked, so the dialog lists the courses of
        // whichever stage is selected at that moment.
        final QueryTable cTbl = new QueryTable(Cours.dummy.getColumns(),
                null, Query.coursForStage, stageCombo.getValue());
        cTbl.initialUpdate();
        JOptionPane.showMessageDialog(stageCombo,
                cTbl.headerPanel());
      }
    });
    return new DelegateBox<Object>(stageCombo,
            Box.createHorizontalStrut(20), stageButton);
  }

  /**
   * Reports every text change as a VALUE_PROP event, whether it comes from typing or from
   * setValue.
   */
  public static class VJTextField extends JTextField implements NVMCV<String> {
    protected String oldValue;

    public VJTextField(Document doc, String text, int columns) {
      super(doc, text, columns);
      registerListener();
    }

    public VJTextField(int columns) {
      super(columns);
      registerListener();
    }

    public VJTextField(String text, int columns) {
      super(text, columns);
      registerListener();
    }

    public VJTextField(String text) {
      super(text);
      registerListener();
    }

    public VJTextField() {
      registerListener();
    }

    /**
     * The listener is attached to the document present when the constructor runs. A document
     * installed later with setDocument would not notify.
     */
    private void registerListener() {
      getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void removeUpdate(DocumentEvent e) {
          notifyValueChanged();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
          notifyValueChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          notifyValueChanged();
        }
      });
    }

    /**
     * Component.firePropertyChange sends nothing when old and new are equal and non-null, so
     * repeated calls for the same text produce a single event.
     */
    protected void notifyValueChanged() {
      String newValue = getValue();
      firePropertyChange(VALUE_PROP, oldValue, newValue);
      oldValue = newValue;
    }

    @Override
    public String getValue() {
      return UIHelper.emptyToNull(getText());
    }

    /**
     * setText already produces document events that update oldValue. The extra notification after
     * it changes nothing unless those events left oldValue stale.
     */
    @Override
    public void setValue(String t) {
      setText(t);
      notifyValueChanged();
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Same value and notification rules as VJTextField, but for a styled text pane.
   */
  public static class VJTextPane extends JTextPane implements NVMCV<String> {
    protected String oldValue;

    public VJTextPane(StyledDocument doc) {
      super(doc);
      registerListener();
    }

    public VJTextPane() {
      registerListener();
    }

    private void registerListener() {
      System.err.println("Min " + getMinimumSize() + " Max " + getMinimumSize() + " Pref " + getPreferredSize());
      Dimension d = getPreferredSize();
      // The initial width is DataTypes.MAX_TEXT_LENGTH times 8 pixels and the height is the
      // preferred one, so longer text wraps at that width.
      d.width = DataTypes.MAX_TEXT_LENGTH * 8;
      setSize(d);
      getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void removeUpdate(DocumentEvent e) {
          notifyValueChanged();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
          notifyValueChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          notifyValueChanged();
        }
      });
    }

    protected void notifyValueChanged() {
      String newValue = getValue();
      firePropertyChange(VALUE_PROP, oldValue, newValue);
      oldValue = newValue;
    }

    @Override
    public String getValue() {
      return UIHelper.emptyToNull(getText());
    }

    @Override
    public void setValue(String t) {
      setText(t);
      notifyValueChanged();
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Action events come only from user clicks, not from setSelected. That is why setValue notifies
   * explicitly, and the constructors listen for actions.
   */
  public static class VJCheckBox extends JCheckBox implements NVMCV<Boolean> {

    protected Object oldValue;

    public VJCheckBox(String text, boolean selected) {
      super(text, selected);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox(String text, Icon icon, boolean selected) {
      super(text, icon, selected);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox(Icon icon, boolean selected) {
      super(icon, selected);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox(String text, Icon icon) {
      super(text, icon);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox(String text) {
      super(text);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox(Action a) {
      super(a);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox(Icon icon) {
      super(icon);
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJCheckBox() {
      super();
      addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          notifyValueChanged();
        }
      });
    }

    /**
     * oldValue starts null, so the first notification always fires, for example (null, false).
     */
    protected void notifyValueChanged() {
      Object newValue = getValue();
      firePropertyChange(VALUE_PROP, oldValue, newValue);
      oldValue = newValue;
    }

    @Override
    public Boolean getValue() {
      return isSelected();
    }

    /**
     * A null value is stored as unchecked, so getValue never returns null.
     */
    @Override
    public void setValue(Boolean b) {
      setSelected(b == null ? false : b);
      notifyValueChanged();
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /** Builds the date chooser on a separate thread. */
  static final class DebugExc implements Runnable {

    public VJDateChooser res;

    public DebugExc() {
    }

    @Override
    public void run() {
      res = new VJDateChooser("dd/MM/yyyy", "##/##/####", '_');
    }
  }

  /**
   * If the chooser constructor throws a NullPointerException here, it is rebuilt on another
   * thread. The caller polls every 100 ms until that thread has ended, then returns its res, null
   * if the rebuild failed too.
   */
  public static VJDateChooser getDatePicker() {
    try {
      return new VJDateChooser("dd/MM/yyyy", "##/##/####", '_');
    } catch (NullPointerException npe) { // Workaround
      UIHelper.logger.logWarning("Working around NPE at " + npe.getStackTrace()[0], null);
      DebugExc debugExc = new DebugExc();
      Thread rebuild = new Thread(debugExc);
      rebuild.start();
      // An interruption is logged and polling goes on, so the method returns only after the
      // rebuild thread has finished.
      while (rebuild.isAlive()) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ie) {
          UIHelper.logger.logError("", ie);
        }
      }
      return debugExc.res;
    }
  }

  /**
   * Year-only chooser with a four-digit mask. Its getValue moves the parsed date to August of the
   * same year, keeping the day of month.
   */
  public static VJDateChooser getYearPicker() {
    return new VJDateChooser("yyyy", "####", '_') {

      @Override
      public Date getValue() {
        Date input = super.getValue();
        if (input != null) {
          // Date months are zero-based like Calendar's, so this sets August. The year is kept.
          input.setMonth(Calendar.AUGUST);
        }
        return input;
      }
    };
  }

  /**
   * The spinner starts at the current hour with minutes, seconds and milliseconds zeroed. It steps
   * one hour at a time with no lower or upper bound and displays as "HH:mm".
   */
  public static VJSpinner<Date> getTimePicker() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.MINUTE, 00);
    c.set(Calendar.SECOND, 00);
    c.set(Calendar.MILLISECOND, 00);
    // A null value is replaced by the current time, so the model always holds a Date.
    SpinnerDateModel model = new SpinnerDateModel(c.getTime(), null, null, Calendar.HOUR) {

      @Override
      public void setValue(Object value) {
        super.setValue(value != null ? value : new Date());
      }
    };
    VJSpinner<Date> timeSpinner = new VJSpinner<Date>(model);
    JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, "HH:mm");
    timeSpinner.setEditor(timeEditor);
    return timeSpinner;
  }

  /**
   * Every constructor re-fires the chooser's "date" property as VALUE_PROP with the same old and
   * new dates. Listeners therefore see date changes made by the user and by setValue alike.
   */
  public static class VJDateChooser extends JDateChooser implements NVMCV<Date> {

    public VJDateChooser() {
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    public VJDateChooser(Date date,
            String dateFormatString, IDateEditor dateEditor) {
      super(date, dateFormatString, dateEditor);
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    public VJDateChooser(Date date,
            String dateFormatString) {
      super(date, dateFormatString);
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    public VJDateChooser(Date date) {
      super(date);
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    public VJDateChooser(JCalendar jcal, Date date,
            String dateFormatString, IDateEditor dateEditor) {
      super(jcal, date, dateFormatString, dateEditor);
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    public VJDateChooser(IDateEditor dateEditor) {
      super(dateEditor);
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    public VJDateChooser(String datePattern, String maskPattern, char placeholder) {
      super(datePattern, maskPattern, placeholder);
      addPropertyChangeListener("date", new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          firePropertyChange(VALUE_PROP, evt.getOldValue(), evt.getNewValue());
        }
      });
    }

    @Override
    public Date getValue() {
      return getDate();
    }

    /**
     * setDate fires the chooser's "date" property, which the constructor listener forwards as
     * VALUE_PROP.
     */
    @Override
    public void setValue(Date d) {
      setDate(d);
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Read-only display of a date in the default locale's short date-time format. The label shows an
   * empty string for null.
   */
  public static class VJLabelDate extends JLabel implements NVMCV<Date> {

    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    protected Date date;
    protected Object oldValue;

    @Override
    public Date getValue() {
      return date;
    }

    /**
     * Listeners are notified before the label text is updated, so a listener that reads the label
     * text during the event still sees the previous text.
     */
    @Override
    public void setValue(Date newDate) {
      date = newDate;
      firePropertyChange(VALUE_PROP, oldValue, newDate);
      oldValue = date;
      super.setText(date==null ? "" : dateFormat.format(date));
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Item listeners report selection changes as VALUE_PROP with the selected item as the value.
   */
  public static class VJComboBox<E> extends JComboBox<E> implements NVMCV<E> {

    private Object oldValue;

    public VJComboBox(E[] items) {
      super(items);
      addItemListener(new ItemListener() {

        // One selection change raises a DESELECTED and then a SELECTED item event, and both read
        // the already-updated selection. The first event fires (old, new), and the second finds
        // oldValue equal to the new value and sends nothing.
        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJComboBox(ComboBoxModel<E> aModel) {
      super(aModel);
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJComboBox(Vector<E> items) {
      super(items);
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    public VJComboBox() {
      super();
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    @Override
    public E getValue() {
      return (E) UIHelper.emptyToNull(getSelectedItem());
    }

    /**
     * No explicit notification is needed: a real selection change raises item events. Selecting
     * the item that is already selected raises none.
     */
    @Override
    public void setValue(E o) {
      setSelectedItem(o);
    }

    protected void notifyValueChanged() {
      Object newValue = getValue();
      firePropertyChange(VALUE_PROP, oldValue, newValue);
      oldValue = newValue;
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }
 
  /**
   * Only setValue fires VALUE_PROP. Other changes to the spinner's model are not reported by this
   * class.
   */
  public static class VJSpinner<E> extends JSpinner implements NVMCV<E> {
    private Object oldValue;

    public VJSpinner() {
      super();
    }

    public VJSpinner(SpinnerModel model) {
      super(model);
    }

    protected void notifyValueChanged() {
      Object newValue = getValue();
      firePropertyChange(VALUE_PROP, oldValue, newValue);
      oldValue = newValue;
    }

    @Override
    public E getValue() {
      return (E) UIHelper.emptyToNull(super.getValue());
    }

    /**
     * Goes through JSpinner.setValue, so the model checks the value before the notification reads
     * it back.
     */
    @Override
    public void setValue(Object o) {
      super.setValue(o);
      notifyValueChanged();
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }
 
  /**
   * Holds a typed value and displays its toString. A null value shows no text.
   */
  public static class VJLabel<E> extends JLabel implements NVMCV<E> {
    E value;
    public VJLabel(E value) {
      this.value = value;
    }

    public VJLabel(Icon image, int horizontalAlignment) {
      super(image, horizontalAlignment);
    }

    public VJLabel(Icon image) {
      super(image);
    }

    public VJLabel() {
    }

    @Override
    public E getValue() {
      return value;
    }

    @Override
    public void setValue(E o) {
      Object oldValue = value;
      value = o;
      // getText is overridden to derive text from the value, so passing it to setText updates
      // JLabel's text property and refreshes the display.
      setText(getText());
      firePropertyChange(VALUE_PROP, oldValue, value);
    }

    @Override
    public String getText() {
      return value == null ? null : value.toString();
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Value changes reach VALUE_PROP listeners through JFormattedTextField's own "value" property.
   * getValue casts the stored object to E without checking it.
   */
  public static class VJFormattedTextField<E> extends JFormattedTextField implements NVMCV<E> {

    public VJFormattedTextField() {
    }

    public VJFormattedTextField(AbstractFormatter formatter) {
      super(formatter);
    }

    public VJFormattedTextField(AbstractFormatterFactory factory, Object currentValue) {
      super(factory, currentValue);
    }

    public VJFormattedTextField(AbstractFormatterFactory factory) {
      super(factory);
    }

    public VJFormattedTextField(Format format) {
      super(format);
    }

    public VJFormattedTextField(Object value) {
      super(value);
    }

    @Override
    public E getValue() {
      return (E) UIHelper.emptyToNull(super.getValue());
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Shows KeyValuePair items, but its value is the integer id of the selected pair, not the pair
   * itself.
   */
  public static class KVJComboBox<E> extends JComboBox<KeyValuePair<E>> implements NVMCV<Integer> {

    /**
     * One pair is reused as the lookup key for every setValue call; only its id is changed before
     * each selection.
     */
    private KeyValuePair<E> pair = new KeyValuePair<E>(0, null);
    private Object oldValue;

    public KVJComboBox(KeyValuePair<E>[] items) {
      super(items);
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    public KVJComboBox(ComboBoxModel<KeyValuePair<E>> aModel) {
      super(aModel);
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    public KVJComboBox(Vector<KeyValuePair<E>> items) {
      super(items);
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    public KVJComboBox() {
      super();
      addItemListener(new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
          notifyValueChanged();
        }
      });
    }

    protected void notifyValueChanged() {
      Object newValue = getValue();
      firePropertyChange(VALUE_PROP, oldValue, newValue);
      oldValue = newValue;
    }

    /**
     * Returns null when nothing is selected; otherwise the id of the selected pair.
     */
    @Override
    public Integer getValue() {
      if (getSelectedItem() == null) {
        return null;
      }
      return ((KeyValuePair<E>) getSelectedItem()).id;
    }

    /**
     * A non-editable JComboBox selects only a model item equal to the lookup pair. The match
     * therefore rests on KeyValuePair's equality, and the second log line shows what was actually
     * selected.
     */
    @Override
    public void setValue(Integer id) {
      if (id == null) {
        setSelectedItem(null);
      } else {
        pair.id = id;
        UIHelper.logger.logWarning("Content of comboBox before select:" + elementsString(), null);
        setSelectedItem(pair);
        UIHelper.logger.logWarning("Tried to select " + id + ", got " + getSelectedItem(), null);
        notifyValueChanged();
      }
    }

    /**
     * Builds a list such as "1[a], 2[b]" from the model. substring(2) drops the leading ", ", and
     * an empty model gives "".
     */
    protected String elementsString() {
      StringBuilder sb = new StringBuilder();
      for (int i = 0, n = getModel().getSize(); i < n; i++) {
        KeyValuePair<E> e = getModel().getElementAt(i);
        sb.append(", ").append(e.id + "[" + e.toString() + "]");
      }
      return sb.length() == 0 ? "" : sb.substring(2);
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Supplies the view half of the contract; subclasses provide the value.
   */
  public abstract static class VJPanel<E> extends JPanel implements NVMCV<E> {

    public VJPanel() {
    }

    public VJPanel(boolean isDoubleBuffered) {
      super(isDoubleBuffered);
    }

    public VJPanel(LayoutManager layout) {
      super(layout);
    }

    public VJPanel(LayoutManager layout, boolean isDoubleBuffered) {
      super(layout, isDoubleBuffered);
    }

    @Override
    public JComponent getView() {
      return this;
    }
  }

  /**
   * Combines several widgets into one horizontal box while exposing a single value widget through
   * the full contract.
   */
  public static class DelegateBox<E> implements NVMCV<E>, InitialUpdate {

    protected NVMCV<E> delegate;
    protected JComponent view;

    /**
     * If several arguments implement NVMCV, the last one becomes the delegate. With none, delegate
     * stays null and every delegating method fails. The array is sized for all arguments, so
     * arguments that are neither views nor components leave null slots at its end.
     */
    public DelegateBox(Object... nvmvAndOthers) {
      JComponent[] comps = new JComponent[nvmvAndOthers.length];
      int compIndex = 0;
      for (Object o : nvmvAndOthers) {
        if (o instanceof NVMCV) {
          delegate = (NVMCV<E>) o;
        }
        // ViewProvider is checked before JComponent, so a nested DelegateBox contributes its
        // composite view. A VJ widget contributes itself either way.
        if (o instanceof ViewProvider) {
          comps[compIndex++] = ((ViewProvider) o).getView();
        } else if (o instanceof JComponent) {
          comps[compIndex++] = (JComponent) o;
        }
      }
      view = UIHelper.createHBox(comps);
    }

    @Override
    public JComponent getView() {
      return view;
    }

    @Override
    public String getName() {
      return delegate.getName();
    }

    @Override
    public void setName(String name) {
      delegate.setName(name);
    }

    @Override
    public E getValue() {
      return delegate.getValue();
    }

    @Override
    public void setValue(E o) {
      delegate.setValue(o);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
      delegate.addPropertyChangeListener(l);
    }

    @Override
    public void addPropertyChangeListener(String p, PropertyChangeListener l) {
      delegate.addPropertyChangeListener(p, l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
      delegate.removePropertyChangeListener(l);
    }

    /**
     * Forwards the call only when the delegate supports it, which lets query-backed delegates load
     * their data.
     */
    @Override
    public void initialUpdate() {
      if (delegate instanceof InitialUpdate) {
        ((InitialUpdate) delegate).initialUpdate();
      }
    }
  }

  /**
   * Panel for use inside a scroll pane. By default it stretches to fill a viewport larger than
   * itself and scrolls when the viewport is smaller. The two flags can force stretching on one
   * axis, which disables scrolling on that axis.
   */
  public static class ScrollablePanel extends JPanel implements Scrollable {

    boolean noVerticalScroll = false;
    boolean noHorizontalScroll = false;

    public ScrollablePanel() {
      super();
    }

    public ScrollablePanel(boolean isDoubleBuffered) {
      super(isDoubleBuffered);
    }

    public ScrollablePanel(LayoutManager lm) {
      super(lm);
    }

    public ScrollablePanel(LayoutManager lm, boolean isDoubleBuffered) {
      super(lm, isDoubleBuffered);
    }

    public void setNoHorizontalScroll(boolean noHorizontalScroll) {
      this.noHorizontalScroll = noHorizontalScroll;
    }

    public void setNoVerticalScroll(boolean noVerticalScroll) {
      this.noVerticalScroll = noVerticalScroll;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    /**
     * One scroll unit is a tenth of the visible extent; a view 400 pixels high scrolls 40 pixels
     * per unit.
     */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation,
            int direction) {
      switch (orientation) {
        case SwingConstants.HORIZONTAL:
          return visibleRect.width / 10;
        case SwingConstants.VERTICAL:
          return visibleRect.height / 10;
        default:
          throw new IllegalArgumentException("Invalid orientation: " + orientation);
      }
    }

    /**
     * One block scroll moves a full visible page on the given axis.
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation, int direction) {
      switch (orientation) {
        case SwingConstants.HORIZONTAL:
          return visibleRect.width;
        case SwingConstants.VERTICAL:
          return visibleRect.height;
        default:
          throw new IllegalArgumentException("Invalid orientation: " + orientation);
      }
    }

    /**
     * Returns true when horizontal scrolling is disabled, or when the viewport is wider than the
     * preferred width. With a 600-pixel preferred width, an 800-pixel viewport stretches the
     * panel, while a 500-pixel viewport leaves it at 600 and shows a horizontal scrollbar.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
      if (noHorizontalScroll) {
        return true;
      }
      Container parent = SwingUtilities.getUnwrappedParent(this);
      if (parent instanceof JViewport) {
        if (parent.getWidth() > getPreferredSize().width) {
          return true;
        }
        return false;
      }
      return false;
    }

    /**
     * Same rule as the width check, applied to heights and the vertical scrolling flag.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
      if (noVerticalScroll) {
        return true;
      }
      Container parent = SwingUtilities.getUnwrappedParent(this);
      if (parent instanceof JViewport) {
        if (parent.getHeight() > getPreferredSize().height) {
          return true;
        }
        return false;
      }
      return false;
    }
  }
}
