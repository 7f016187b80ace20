/*
 * Static Swing helpers shared across the UI: building boxes, buttons and grid borders, walking
 * component and class hierarchies, cursor and look-and-feel changes, small collection and string
 * conversions, and checks on how the program was launched. The abstract class also acts as a
 * process-wide holder: constructing any subclass stores it as the instance returned by get, and
 * its main window is the fallback in getWindowForComponent. The static logger must be set with
 * setLogger before changeLnF fails or getSelectedModelRow meets an out-of-range row, since both
 * call it without a null check.
 */
package org.dorbeza.feelingbetter.ui.generic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.gjt.sp.jedit.gui.VariableGridLayout;

public abstract class UIHelper {
    /**
     * Side length used by both createButton overloads; it stays 0 until some code assigns it.
     */
    protected static int BUTTON_SIZE;
    private static UIHelper instance;
    /**
     * Shared by every caller, including dialogs in other packages; null until setLogger runs.
     */
    public static GenericLogger logger;

    /**
     * Regular-expression fragments: the alternation bar and the match-anything pattern.
     */
    public static class JavaConstants {
        public static final String REGEXP_SEPARATOR = "|";
        public static final String REGEXP_ALL = ".*";
    }

    public static void setLogger(GenericLogger logger) {
        UIHelper.logger = logger;
    }

    {
        // Instance initializer: runs for every subclass construction, so get returns the most
        // recently constructed UIHelper.
        instance = this;
    }

    public static UIHelper get() {
        return instance;
    }

    public abstract Window getMainWindow();

    /**
     * Sets the flag on every descendant, depth first, but not on c itself.
     */
    public static void setEnabledHierarchy(boolean enabled, Container c) {
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);

            if (child instanceof Container) setEnabledHierarchy(enabled, (Container) child);
        }
    }

    /**
     * Falls back to the first window with no owner when the event source is not a Container; with
     * no such window the array access throws.
     */
    public static Container getParent(ActionEvent ae) {
        Object source = ae.getSource();
        if (source instanceof Container) return (Container) source;
        return Window.getOwnerlessWindows()[0];
    }

    /**
     * Boxes each int into a new array of the same length, keeping order; an empty input gives an
     * empty array.
     */
    public static Integer[] box(int[] myInts) {
        Integer[] myIntegers = new Integer[myInts.length];
        {
            int i = 0;
            for (int val : myInts) {
                myIntegers[i++] = val;
            }
        }
        return myIntegers;
    }

    /**
     * Returns a new list with the elements of all collections in argument order; duplicates are
     * kept and the inputs are not modified.
     */
    @SafeVarargs
    public static <E> Collection<E> concat(Collection<E>... colls) {
        ArrayList<E> al = new ArrayList<>();
        for (Collection<E> coll : colls) {
            al.addAll(coll);
        }
        return al;
    }

    /**
     * Copies coll and appends elts, so coll itself is left unchanged.
     */
    @SafeVarargs
    public static <E> Collection<E> addTo(Collection<E> coll, E... elts) {
        ArrayList<E> al = new ArrayList<>(coll);
        al.addAll(Arrays.asList(elts));
        return al;
    }

    /**
     * Maps null and the empty string to null; whitespace-only strings are returned as they are.
     */
    public static final String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    /**
     * Only String values are normalised; any other object, including null, passes through.
     */
    public static final Object emptyToNull(Object o) {
        return (o instanceof String) ? emptyToNull((String) o) : o;
    }

    /**
     * True when this class was loaded from an archive, judged by its resource URL having the jar:
     * scheme.
     */
    public static boolean isJar() {
        Class<UIHelper> clazz = UIHelper.class;
        return clazz.getResource(clazz.getSimpleName() + ".class").toString().startsWith("jar:");
    }

    /**
     * Takes the path segment holding the '!' archive separator and drops its last character, e.g.
     * jar:file:/x/app.jar!/org/... gives app.jar; returns null outside an archive or when no
     * segment contains '!'.
     */
    public static String getRunningJarName() {
        Class<UIHelper> clazz = UIHelper.class;
        String className = clazz.getName().replace('.', '/');
        String classJar = clazz.getResource("/" + className + ".class").toString();
        if (classJar.startsWith("jar:")) {
            for (String val : classJar.split("/")) {
                if (val.contains("!")) {
                    return val.substring(0, val.length() - 1);
                }
            }
            return null;
        }
        return null;
    }


    /**
     * Detects the IDE launcher by a substring of the class path rather than by a system property.
     */
    public static boolean isRunFromEclipse2() {
        return System.getProperty("java.class.path").contains("org.eclipse.equinox.launcher");
    }

    /**
     * True whenever the eclipse.pde.launch property is set, whatever its value.
     */
    public static boolean isRunFromEclipse() {
        if (System.getProperty("eclipse.pde.launch") != null) return true;
        return false;
    }

    /**
     * Anonymous classes have an empty simple name, so they are reported through their superclass,
     * e.g. an anonymous subclass of MyAbstractAction gives "subclass of MyAbstractAction".
     */
    public static String getClassName(Object o) {
        if (o == null) return "nullClass";
        Class<?> aClass = o.getClass();
        String simpleName = aClass.getSimpleName();
        if (simpleName.length() == 0) simpleName = "subclass of "+aClass.getSuperclass().getSimpleName();
        return simpleName;
    }

    /**
     * Captures the output of the stream overload into a string, written and read back with the
     * platform default charset.
     */
    public static String printAncestors(Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        printAncestors(obj, new PrintStream(baos));
        return baos.toString();
    }

    /**
     * Prints one line per class from Object down to the runtime class, each followed by the
     * interfaces that class itself declares; a null stream means System.out.
     */
    public static void printAncestors(Object obj, PrintStream outOrNull) {
        PrintStream out = outOrNull;
        if (out == null) out = System.out;
        if (obj == null) {
            out.print("nullClass");
            return;
        }
        for (Class<?> cls:getAncestorList(obj)) {
            String name = cls.getSimpleName();
            if (name.length() == 0) name = "[Anonymous inner class]";
            out.print("   "+name);
            boolean firstTime = true;
            for (Class<?> inter:cls.getInterfaces()) {
                if (firstTime) {
                    out.print(" implements ");
                    firstTime = false;
                } else out.print(", ");
                name = inter.getSimpleName();
                out.print(name);
            }
            out.println();
        }
    }

    /**
     * Collects the class and its superclasses, then reverses the list so Object comes first.
     */
    private static ArrayList<Class<?>> getAncestorList(Object obj) {
        ArrayList<Class<?>> result = new ArrayList<>();
        if (obj == null) return null;
        Class<?> cls = obj.getClass();
        while(cls != null) {
            result.add(cls);
            cls = cls.getSuperclass();
        }
        Collections.reverse(result);
        return result;
    }

    public static JComponent createHBox(Component... children) {
        return createBox(BoxLayout.X_AXIS, children);
    }

    public static JComponent createVBox(Component... children) {
        return createBox(BoxLayout.Y_AXIS, children);
    }

    public static JComponent createBox(int axis, Component... children) {
        return createBox(axis, null, children);
    }

    /**
     * Puts a 5 by 5 rigid spacer before each child, so n children add 2n components and nothing
     * follows the last child; a null title leaves the box without a border.
     */
    public static JComponent createBox(int axis, String title, Component... children) {
        Box b = new Box(axis);
        if (title != null) b.setBorder(new TitledBorder(title));
        for (Component child:children) {
            b.add(Box.createRigidArea(new Dimension(5, 5)));
            b.add(child);
        }
        return b;
    }

    /**
     * Each byte is averaged as (a>>1)+(b>>1); the 0xfe mask clears each byte's low bit so the
     * shift cannot carry into the byte below, e.g. channels 0xFF and 0x00 give 0x7F. new
     * Color(int) ignores the top byte, so the result is always opaque.
     */
    public static Color mediumColor(Color col1, Color col2) {
        int avg = ((col1.getRGB() & 0xfefefefe) >> 1)+((col2.getRGB() & 0xfefefefe) >> 1);
        return new Color(avg);
    }

    /**
     * Binds Enter in the component's focused input map to the action's Name, or to "on_enter" when
     * it has none; a second action with the same key on the same component replaces the first.
     */
    public static void setEnterAction(JComponent c, Action a) {
        Object key = a.getValue("Name");
        if (key == null) key = "on_enter";
        c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), key);
        c.getActionMap().put(key, a);
    }

    /**
     * Climbs parents until a Frame or Dialog, so other Window types are passed over; reaching the
     * top without one yields the registered main window, or null when no UIHelper has been
     * constructed.
     */
    public static Window getWindowForComponent(Component parentComponent) throws HeadlessException {
        if (parentComponent == null)
            return UIHelper.get() == null ? null : UIHelper.get().getMainWindow();
        if (parentComponent instanceof Frame || parentComponent instanceof Dialog)
            return (Window) parentComponent;
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * Label, height-capped component, then glue that pushes both to the leading side.
     */
    public static JComponent smallerCompWithLabelInVBox(String label, JComponent comp) {
        Box c = Box.createHorizontalBox();
        c.setOpaque(false);
        c.add(new JLabel(label));
        c.add(smallerCompInVBox(comp));
        c.add(Box.createHorizontalGlue());
        return c;
    }

    /**
     * BEFORE_LINE_BEGINS puts comp at the line start, where BorderLayout gives it its preferred
     * width instead of stretching it across.
     */
    public static JComponent embedComp(JComponent comp) {
        JPanel c = new JPanel(new BorderLayout());
        c.setOpaque(false);
        c.add(comp, BorderLayout.BEFORE_LINE_BEGINS);
        return c;
    }

    /**
     * border is a BorderLayout constraint such as BorderLayout.NORTH.
     */
    public static JComponent embedComp(JComponent comp, Object border) {
        JPanel c = new JPanel(new BorderLayout());
        c.setOpaque(false);
        c.add(comp, border);
        return c;
    }

    /**
     * Caps the maximum size at the preferred width and minimum height so a BoxLayout will not
     * stretch comp; comp itself is changed and returned.
     */
    public static JComponent smallerCompInVBox(JComponent comp) {
        Dimension d = comp.getPreferredSize();
        d.height = comp.getMinimumSize().height;
        comp.setMaximumSize(d);
        return comp;
    }

    /**
     * Only GridLayout and VariableGridLayout are handled; any other layout returns gridComp
     * unchanged.
     */
    public static JComponent addGridLinesTo(JComponent gridComp) {
        final int borderWidth = 1;
        int rows, cols;
        int childCount = gridComp.getComponents().length;
        LayoutManager lm = gridComp.getLayout();
        if (lm instanceof GridLayout) {
            rows = ((GridLayout)lm).getRows();
            cols = ((GridLayout)lm).getColumns();
            // A zero dimension in GridLayout means as many as needed, so it is derived by integer
            // division, e.g. 6 children in 3 columns give 2 rows.
            if (rows == 0 && cols != 0) rows = childCount/cols;
            if (cols == 0 && rows != 0) cols = childCount/rows;
        } else if (lm instanceof VariableGridLayout) {
            rows = ((VariableGridLayout)lm).getRows();
            cols = ((VariableGridLayout)lm).getColumns();
        } else {
            return gridComp;
        }
        Color color = Color.LIGHT_GRAY;
        // Row-major order matches the fill order of the grid; an index past the last child ends
        // the inner loop.
        for (int row=0; row<rows; row++) {
            for (int col=0; col<cols; col++) {
                int n = row*cols+col;
                if (n >= childCount) break;

                Component c = gridComp.getComponent(n);
                // Non-JComponent children get no border but still take their cell, so the
                // numbering stays aligned.
                if (c instanceof JComponent) {
                    JComponent child = (JComponent)gridComp.getComponent(row*cols+col);
                    // Every cell draws its bottom and right edges, the first row adds a top edge
                    // and the first column a left edge, so shared edges are drawn once and each
                    // line is one pixel wide.
                    if (row == 0) { // First row
                        if (col == 0) { // First col
                            child.setBorder(BorderFactory.createLineBorder(color));
                        } else {
                            child.setBorder(BorderFactory.createMatteBorder(
                                    borderWidth, 0, borderWidth, borderWidth, color));
                        }
                    } else {
                        if (col == 0) { // First col
                            child.setBorder(BorderFactory.createMatteBorder(
                                    0, borderWidth, borderWidth, borderWidth, color));
                        } else {
                            child.setBorder(BorderFactory.createMatteBorder(
                                    0, 0, borderWidth, borderWidth, color));
                        }
                    }
                }
            }
        }
        return gridComp;
    }

    /**
     * Sets both size and minimum size to the square BUTTON_SIZE; no action command is given.
     */
    public static JButton createButton(String text, String tooltiptext, Icon img, int marges,
                                       int raccourci, ActionListener aL) {
        JButton button = createDefaultSizedButton(text, tooltiptext, img, marges, raccourci, null, aL);
        button.setSize(UIHelper.BUTTON_SIZE, UIHelper.BUTTON_SIZE);
        button.setMinimumSize(new Dimension(UIHelper.BUTTON_SIZE ,UIHelper. BUTTON_SIZE));
        return button;
    }

    /**
     * The component name falls back to the tooltip for buttons without text; a margin or mnemonic
     * of 0 leaves the default in place.
     */
    public static JButton createDefaultSizedButton(String text, String tooltiptext, Icon img, int marges,
                                                   int raccourci, String aC, ActionListener aL) {
        JButton button = new JButton(text);
        button.setName(text == null || text.length() == 0 ? tooltiptext : text);
        if (marges != 0)
            button.setMargin(new Insets(marges, marges, marges, marges));
        button.setIcon(img);
        button.setBorderPainted(false);
        button.setActionCommand(aC);
        button.addActionListener(aL);
        if (raccourci != 0) button.setMnemonic(raccourci);
        if (tooltiptext != null && tooltiptext.length() > 0) button.setToolTipText(tooltiptext);
        return button;
    }

    /**
     * Same as the other createButton but also passes the action command aC.
     */
    public static JButton createButton(String text, String tooltiptext, Icon img, int marges,
                                int raccourci, String aC, ActionListener aL) {
        JButton button = createDefaultSizedButton(text, tooltiptext, img, marges, raccourci, aC, aL);
        button.setSize(UIHelper.BUTTON_SIZE, UIHelper.BUTTON_SIZE);
        button.setMinimumSize(new Dimension(UIHelper.BUTTON_SIZE ,UIHelper. BUTTON_SIZE));
        return button;
    }

    /**
     * Switches the look and feel for the whole application but refreshes only the tree under j;
     * failures are logged, not thrown.
     */
    public static void changeLnF(Component j, String lnf) {
        try {
            UIManager.setLookAndFeel(lnf);
            SwingUtilities.updateComponentTreeUI(j);
        } catch (Exception e) {
            logger.logError("Error aplying skin", e);
        }
    }

    /**
     * Paired with setDefaultCursor; both do nothing when no window is found.
     */
    public static void setWaitCursor(Component parent) {
        Window w = getWindowForComponent(parent);
        if (w != null) w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void setDefaultCursor(Component parent) {
        Window w = getWindowForComponent(parent);
        if (w != null) w.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean eq(Object o1, Object o2) {
        return (o1 == null) ? o2 == null : o1.equals(o2);
    }

    /**
     * Like JTable.getSelectedRow(), but taking into account that the row view may differ from the table model
     * If multiple rows are selected, returns the first one
     */
    public static int getSelectedModelRow(JTable table) {
        // A view row at or past the row count is logged and returned unconverted, and -1 for no
        // selection is returned as is; only a valid row goes through the sorter's conversion.
        int viewRow = table.getSelectedRow();
        if (viewRow >= table.getRowCount()) logger.logWarning("Trying to access row "+viewRow+">"+table.getRowCount(), null);
        if (viewRow < 0 || viewRow >= table.getRowCount()) return viewRow;
        System.err.format("Converted %d to %d\n",viewRow,table.convertRowIndexToModel(viewRow));
        return table.convertRowIndexToModel(viewRow);
    }

    /**
     * Null becomes the empty string; anything else uses toString.
     */
    public static String nullToString(Object value) {
        return value == null ? "" : value.toString();
    }

}
