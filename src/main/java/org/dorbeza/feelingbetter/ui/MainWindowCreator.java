/*
 * Creates and owns the main window and acts as the UI helper for the rest of the program. The
 * constructor applies the saved font zoom and window size, builds the frame, registers the shared
 * event handler and prepares a tab pane that stays hidden behind a loading image until the first
 * tab is added. After a database connection, connected() fills the tab pane. Button and menu-item
 * factories route their actions to the same handler.
 */
package org.dorbeza.feelingbetter.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.tabs.ConfigTab;
import org.dorbeza.feelingbetter.tabs.CoursTab;
import org.dorbeza.feelingbetter.tabs.EleveTab;
import org.dorbeza.feelingbetter.tabs.LocataireTab;
import org.dorbeza.feelingbetter.tabs.ProduitTab;
import org.dorbeza.feelingbetter.tabs.ProfTab;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class MainWindowCreator extends UIHelper{

	private MainWindow f;

	private MainEventHandler handler = new MainEventHandler(this);
	/**
	 * Zoom offset already applied to the UIManager fonts, so zoomUIFont can work from the
	 * difference.
	 */
	private static int currentUIFontZoom = 0;
	protected JTabbedPane tabs;

	static{
		// Sets the inherited static BUTTON_SIZE once when this class loads, from Config with 64 as
		// the fallback.
		BUTTON_SIZE = Config.getInt(org.dorbeza.feelingbetter.io.Config.C.buttonSize, 64);
	}


	public void setSelectedTab(Component c){
		// Does nothing while the tab pane is not yet built.
		if(tabs == null) return;
		logger.log("Programatically selecting "+getClassName(c));
		tabs.setSelectedComponent(c);
	}

	public Window getMainWindow(){
		return f; 
	}


	public MainWindowCreator(){
		//init graphic configurations
		int zoom = Config.getInt(Config.C.mwFontZoom, 0);
		// Zoom is applied before any component is created, so the frame and its menus pick up the
		// new UIManager fonts; a failure only logs a warning.
		if( zoom != 0) try{
			zoomUIFont( zoom );
		}catch(Exception e){
			logger.logWarning("Couldn't complete font zoom", e);
		}

		int mwWidth = Config.getInt(Config.C.mwWidth, 1280);
		int mwHeight = Config.getInt(Config.C.mwHeight, 1000);

		// init UI
		f = new MainWindow("FeelingBetter", this, mwWidth, mwHeight);
		f.addComponentListener(handler);
		f.addKeyListener(handler);

		// initTabs uses f, so it must come after the frame is built.
		initTabs();
	}

	public static MainWindowCreator get(){
		// Throws ClassCastException if the shared UIHelper instance is not a MainWindowCreator.
		return (MainWindowCreator) UIHelper.get();
	}

	private void initTabs(){
		Container cont = f.getContentPane();
		cont.setName("FeelingBetterContent");
		cont.setLayout(new BorderLayout());

		// Stays an empty label if the URL is malformed; this label is the placeholder shown while
		// no tab exists.
		JComponent im = new JLabel();
		try {
			im = new JLabel(new ImageIcon(new URL("http://www.voyance-1euro.com/images/chargement.gif")));
		} catch (MalformedURLException e) {
			logger.logError("", e);
		}
		final JComponent image = im;
		cont.setBackground(new Color(247,247,247));
		cont.add(image);

		// shows the tabs only while there is at least one, the loading image otherwise
		tabs = new JTabbedPane(){
			// True while the pane itself sits in the container; the first addTab through any of
			// these three overloads swaps the image for the pane in BorderLayout.CENTER.
			private boolean done = false;
			@Override
			public void addTab(String title, Component component) {
				if(!done){
					cont.remove(image);
					cont.add(this, BorderLayout.CENTER);
					done = true;
				}
				super.addTab(title, component);
			}
			@Override
			public void addTab(String title, Icon icon, Component component) {
				if(!done){
					cont.remove(image);
					cont.add(this, BorderLayout.CENTER);
					done = true;
				}
				super.addTab(title, icon, component);
			}
			@Override
			public void addTab(String title, Icon icon, Component component,
					String tip) {
				if(!done){
					cont.remove(image);
					cont.add(this, BorderLayout.CENTER);
					done = true;
				}
				super.addTab(title, icon, component, tip);
			}
			@Override
			public void remove(int index) {
				super.remove(index);
				// When the last tab goes, the image returns and done resets so the next addTab
				// swaps back; repaint clears the removed pane from the screen.
				if(this.getTabCount() == 0){
					cont.remove(this);
					cont.add(image);
					done = false;
					cont.repaint();
				}
			}
			@Override
			public void remove(Component component) {
				super.remove(component);
				if(this.getTabCount() == 0){
					cont.remove(this);
					cont.add(image);
					done = false;
					cont.repaint();
				}
			}
		};
		tabs.addChangeListener(handler);
		tabs.addKeyListener(handler);
		tabs.setName("Tabs");
	}

	public void connected(){
		final MainWindowCreator mwc = this;
		final EleveTab eleveTab = new EleveTab();
		final CoursTab coursTab = new CoursTab(mwc);
		final ProfTab profTab = new ProfTab();
		final ProduitTab produitTab = new ProduitTab();
		final LocataireTab locTab = new LocataireTab();
		final ConfigTab configTab = new ConfigTab();

		// Clears any tabs left from a previous connection before adding the new set.
		tabs.removeAll();
		tabs.addTab("Élèves", Icons.eleve.buttonIco(), eleveTab  );
		// Only the Élèves tab is added right away; the other five are queued on the event thread,
		// so the window can show the first tab before the rest are built into the pane.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tabs.addTab("Profs", Icons.professeur.buttonIco(), profTab  );
				tabs.addTab("Cours", Icons.cours.buttonIco(), coursTab  );
				tabs.addTab("Produits", Icons.forfait.buttonIco(), produitTab  );
				tabs.addTab("Locs", Icons.salle.buttonIco(), locTab  );
				tabs.addTab("Avancé", Icons.app_configure.buttonIco(), configTab  );
			}});
	}

	/**Zoom UIManager font
	 * 
	 * @param zz the wanted zoom level, relative to the default font sizes
	 */
	public static void zoomUIFont(int zz){
		// Works from the difference with the zoom already applied: from 0, zoomUIFont(2) gives z =
		// 2 and turns a 12-point FontUIResource into 14 points, and a later zoomUIFont(1) gives z
		// = -1.
		int z = zz - currentUIFontZoom;
		if(z == 0) return;
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		Object key, value;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			value = UIManager.get(key);
			if (value instanceof javax.swing.plaf.FontUIResource) {
				FontUIResource f = (FontUIResource)value;
				Font newF = new Font(f.getName(), f.getStyle(), f.getSize()+z);
				UIManager.put(key, newF);
			}
		}
		currentUIFontZoom += z;
	}

	// methods
	public JButton createButton(String text, String tooltiptext, Icon img, int marges, int raccourci, String aC) {
		// Passes the shared handler as the button's action listener.
		return createButton(text, tooltiptext, img, marges, raccourci, aC, handler);
	}
	public JButton createButton(String nom, String text, String tooltiptext, Icon img, int marges, int raccourci) {
		// Reorders the arguments: nom becomes the action command and text the label.
		return createButton(text, tooltiptext, img, marges, raccourci, nom);
	}

	/**
	 * @param nom
	 * @param ico
	 * @param c
	 * @param modifier
	 * @param aL
	 */
	public static JMenuItem createJMenuItem(String nom, ImageIcon ico, char c, String modifier, ActionListener aL){
		// '\0' means no accelerator. A null or empty modifier gives a bare key. "ctrl" and "alt"
		// match in any case; any other value is only logged and leaves no accelerator. With a
		// modifier, the key is the one that types c, so 'q' and 'Q' both give VK_Q.
		JMenuItem i = new JMenuItem(nom, ico);

		// créer le raccourci clavier
		if(c != '\0'){
			if(modifier == null || modifier.length() == 0)
				i.setAccelerator( KeyStroke.getKeyStroke(c) );
			else if(modifier.equalsIgnoreCase("ctrl"))
				i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.CTRL_DOWN_MASK));
			else if(modifier.equalsIgnoreCase("alt"))
				i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.ALT_DOWN_MASK));
			else logger.log("Bad modifier in creerJMenuItem");
		}
		// connecter l'actionListener
		i.addActionListener(aL);
		return i;
	}
	/**
	 * @param nom
	 * @param ico
	 * @param c
	 * @param modifier
	 * @param aC
	 * @param aL
	 */
	public static JMenuItem createJMenuItem(String nom, ImageIcon ico, char c, String modifier, String aC, ActionListener aL){
		JMenuItem i = new JMenuItem(nom, ico);

		// créer le raccourci clavier
		if(c != '\0'){
			// Same rules as the other static overload, plus a shift modifier, the action command
			// aC and an 8-pixel gap between icon and text when an icon is given.
			if(modifier == null || modifier.length() == 0)
				i.setAccelerator( KeyStroke.getKeyStroke(c) );
			else if(modifier.equalsIgnoreCase("ctrl"))
				i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.CTRL_DOWN_MASK));
			else if(modifier.equalsIgnoreCase("alt"))
				i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.ALT_DOWN_MASK));
			else if(modifier.equalsIgnoreCase("shift"))
				i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(c), KeyEvent.SHIFT_DOWN_MASK));
			else logger.log("Bad modifier in creerJMenuItem");
		}
		// ajouter un peu d'espace si une icone est fournie
		if(ico != null) i.setIconTextGap(8);

		// connecter l'actionListener
		i.setActionCommand(aC);
		i.addActionListener(aL);
		return i;
	}
	/**
	 * @param nom
	 * @param ico
	 * @param c
	 * @param modifier
	 * @param aC
	 */
	public JMenuItem createJMenuItem(String nom, ImageIcon ico, char c, String modifier, String aC){
		// The instance overloads attach the shared handler as listener; the four-argument one
		// below uses the item's label as its action command.
		return createJMenuItem(nom, ico, c, modifier, aC, handler);
	}
	/**
	 * @param nom
	 * @param ico
	 * @param c
	 * @param modifier
	 */
	public JMenuItem createJMenuItem(String nom, ImageIcon ico, char c, String modifier){
		return createJMenuItem(nom, ico, c, modifier, nom);
	}

}
