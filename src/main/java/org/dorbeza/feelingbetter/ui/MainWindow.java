/*
 * Builds the application frame: title, icon, size, centring and a menu bar whose entries are
 * shared Action objects calling into dialogs, the database helper, table views and accounting. A
 * Settings menu lists the installed look-and-feels and persists the chosen one. Closing the window
 * saves modified configuration and closes the database before the normal close handling, which
 * exits the program.
 */
package org.dorbeza.feelingbetter.ui;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.ImageResource;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.ComptaHelper;
import org.dorbeza.feelingbetter.ui.generic.MyAbstractAction;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class MainWindow extends JFrame{

	protected MainWindowCreator mwc;


	/**
	 * Read once at class load; unlike the sizes in Icons, these are not capped by the screen
	 * height.
	 */
	public static final int BUTTONSIZE = Config.getInt(Config.C.iconButtonSize, 48);
	public static final int MENUSIZE = Config.getInt(Config.C.iconMenuSize, 24);
	public static final int TREESIZE = Config.getInt(Config.C.iconTreeSize, 18);

	static final String TRUE = "true";
	static final String FALSE = "false";

	public MainWindow(String title, MainWindowCreator mwc, int width, int height) throws HeadlessException {
		super(title);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ImageIcon imageIcon = ImageResource.getImageIcon("/pig.gif");
		setIconImage(imageIcon.getImage());
		setTitle(title);
		setSize(width,height);
		// Must follow setSize, since centring uses the frame's current size.
		this.setLocationRelativeTo(null);//center window

		this.mwc = mwc;
		setJMenuBar(createMenu());
	}

	/**
	 * Uses the action fields, so it relies on the field initialisers, including the instance field
	 * connect, having run; Java runs them before the constructor body.
	 */
	private JMenuBar createMenu() {
		JMenuBar m = new JMenuBar();
		m.add(createMenu("Fichier",
				connect, restart, quit));
		m.add(createMenu("Données",
				loadSQL, importOldDB, commitDB, reloadDB, listListeners, updateBalance));
		m.add(createSettingsMenu());
		m.add(createMenu("Aide",
				sendBugReport, displayHelp, displayAbout));
		return m;
	}

	/**
	 * The only instance action, as it passes this window's creator to the connect dialog; the
	 * other actions are static and shared by every MainWindow.
	 */
	@SuppressWarnings("serial")
	protected final Action connect = new MyAbstractAction("Reconnexion", Icons.app_exit, "Se connecte à une base de donnée", KeyEvent.VK_R) {
		public void actionPerformed(ActionEvent e) {
			FeelingBetter.showConnectDialog( mwc, null);
		}
	};
	@SuppressWarnings("serial")
	protected static final Action restart = new MyAbstractAction("Redémarrer", Icons.app_exit, "Redémarre l'application", KeyEvent.VK_R) {
		public void actionPerformed(ActionEvent e) {
			Dialogs.restart();
		}
	};
	@SuppressWarnings("serial")
	protected static final Action quit = new MyAbstractAction("Quitter", Icons.app_exit, "Quitte l'application", KeyEvent.VK_Q) {
		public void actionPerformed(ActionEvent e) {
			FeelingBetter.exit(0);
		}
	};
	@SuppressWarnings("serial")
	protected static final Action recreateDB = new MyAbstractAction("Recréer la base", Icons.fields_db, "Remise à zéro complète", KeyEvent.VK_R) {
		public void actionPerformed(ActionEvent ae) {
			// Uses the first ownerless window as the dialog parent; this throws
			// ArrayIndexOutOfBoundsException if no such window exists.
			Window parent = Window.getOwnerlessWindows()[0];
			Dialogs.recreateDatabaseGui(parent);
		}
	};
	@SuppressWarnings("serial")
	protected static final Action loadSQL = new MyAbstractAction("Importer un script SQL", Icons.fields_db, "...", KeyEvent.VK_A) {
		public void actionPerformed(ActionEvent ae) {
			Window parent = Window.getOwnerlessWindows()[0];
			Dialogs.sqlImportGui(parent);
		}
	};
	@SuppressWarnings("serial")
	protected static final Action importOldDB = new MyAbstractAction("Importer l'ancienne base", Icons.fields_db, "...", KeyEvent.VK_A) {
		public void actionPerformed(ActionEvent ae) {
			Window parent = Window.getOwnerlessWindows()[0];
			Dialogs.oldDbImportGui(parent);
		}
	};
	@SuppressWarnings("serial")
	protected static final Action commitDB = new MyAbstractAction("Forcer l'enregistrement dans la base", Icons.app_db_commit, "...", KeyEvent.VK_C) {
		public void actionPerformed(ActionEvent ae) {
			// A failed commit is only logged; the menu action gives no other feedback.
			try {
				DatabaseHelper.get().commit();
			} catch (SQLException e) {
				UIHelper.logger.logError("Could not commit", e);
			}
		}
	};

	@SuppressWarnings("serial")
	protected static final Action reloadDB = new MyAbstractAction("Recharger toutes les tables", Icons.app_db_update, "", KeyEvent.VK_R) {
		public void actionPerformed(ActionEvent ae) {
			TableView.refreshAll();
		}
	};
	@SuppressWarnings("serial")
	protected static final Action updateBalance = new MyAbstractAction("Mettre à jour les balances", Icons.app_db_update, "", KeyEvent.VK_B) {
		public void actionPerformed(ActionEvent ae) {
			ComptaHelper.updateBalanceForEveryone();
		}
	};
	@SuppressWarnings("serial")
	protected static final Action listListeners = new MyAbstractAction("Lister les composants actives", Icons.app_edit, "", KeyEvent.VK_L) {
		public void actionPerformed(ActionEvent ae) {
			TableView.listListeners();
		}
	};
	@SuppressWarnings("serial")
	protected static final Action sendBugReport = new MyAbstractAction("Envoyer un rapport de bug", Icons.app_bug, "", KeyEvent.VK_B) {
		public void actionPerformed(ActionEvent ae) {
			// These three actions take their parent from the event source rather than from the
			// list of ownerless windows.
			Dialogs.sendBugReport(UIHelper.getParent(ae), "Envoyé via le menu Aide.", null);
		}
	};
	@SuppressWarnings("serial")
	protected static final Action displayHelp = new MyAbstractAction("Aide", Icons.app_help, "", KeyEvent.VK_F1) {
		public void actionPerformed(ActionEvent ae) {
			Dialogs.help(UIHelper.getParent(ae));
		}
	};
	@SuppressWarnings("serial")
	protected static final Action displayAbout = new MyAbstractAction("À propos", Icons.app_help, "...", KeyEvent.VK_T) {
		public void actionPerformed(ActionEvent ae) {
			Dialogs.aPropos(UIHelper.getParent(ae));
		}
	};

	/**
	 * Adds each action in argument order; being public and static, it can build menus for other
	 * classes too.
	 */
	public static JMenu createMenu(String title, Action ... actions) {
		JMenu m = new JMenu(title);
		for(Action action : actions) m.add(action);
		return m;
	}

	/**
	 * Builds Settings > Appearance with one radio item per installed look-and-feel, grouped so
	 * only one can be selected at a time.
	 */
	private JMenu createSettingsMenu() {
		JMenu menuSettings = new JMenu("Settings");
		menuSettings.setMnemonic(KeyEvent.VK_O);
		ButtonGroup bgmenu = new ButtonGroup();

		// Look and feel
		JMenu appearanceMenu = new JMenu("Appearance");

		// Build a submenu of radio buttons.
		bgmenu = new ButtonGroup();
		UIManager.LookAndFeelInfo[] lnfis = UIManager.getInstalledLookAndFeels();
		// Stored look-and-feel class name; with the null fallback, no item starts selected.
		String userLNF = Config.getString(Config.C.skin, null);
		for (final UIManager.LookAndFeelInfo lnfi : lnfis) {
			JMenuItem menuItem = new JRadioButtonMenuItem(lnfi.getName());
			bgmenu.add(menuItem);
			appearanceMenu.add(menuItem);

			// Mark as selected if this is the current lnf.
			if(lnfi.getClassName().equals(userLNF)) menuItem.setSelected(true);

			// Set up a listener for the radio button.
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// May or may not be able to install
					// the look and feel
					UIHelper.changeLnF(MainWindow.this, lnfi.getClassName());
					// Recorded after the look-and-feel is applied to this frame, so Config holds
					// the choice that the closing handler saves when Config reports changes.
					Config.put(Config.C.skin, lnfi.getClassName());
				}
			});
		}

		menuSettings.add(appearanceMenu);

		return menuSettings;
	}

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// Saving and closing happen before super handles the event, because with EXIT_ON_CLOSE the
		// default handling ends the program.
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// Any exception from saving or closing is swallowed so the window still closes.
			try{
				if( Config.isModified() ) Config.save();
				DatabaseHelper.get().close();
			}catch(Exception ex) {}
		}
		// does the default things
		super.processWindowEvent(e);
	}
}
