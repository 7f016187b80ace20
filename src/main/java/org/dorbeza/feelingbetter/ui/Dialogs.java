/*
 * Gathers the application's modal dialogs: error recovery with restart, bug reporting, script and
 * old-data import, database reset, field warnings, help and confirmations. Each public entry point
 * resolves its parent through nonNullWindow, so callers may pass null and the main window is used
 * instead. The recovery dialog routes the user's choice to restart, sendBugReport, sqlImportGui or
 * recreateDatabaseGui, and returns whether the chosen repair succeeded so the caller can retry.
 * Both import flows block on the modal FileImportDialog, then read its approval flag and chosen
 * file before touching the database and refreshing the table views. Most messages go through
 * NarrowOptionPane, and failureDialog appends the exception message when there is one.
 */
package org.dorbeza.feelingbetter.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.dorbeza.feelingbetter.FeelingBetter;
import org.dorbeza.feelingbetter.io.GmailSendMail;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.DatabaseConstants;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.io.db.old.Adh;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.QueryTableModel;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xml.sax.SAXException;

public class Dialogs {
	/**
	 * Maximum number of characters per line that split emits before it inserts a newline.
	 */
	public static final int LINE_LENGTH = 100;
	/**
	 * Classpath resource read by help; the leading slash makes getResourceAsStream resolve it from
	 * the classpath root rather than from this class's package.
	 */
	public static final String HELP_FILE = "/Manuel.html";
	/**
	 * Option order matters because errorRecoveryGui switches on the returned index: 3 is script
	 * loading and 4 is database reset, and the reset option is offered only when DEBUG is set.
	 */
	private static final Object[] RECOVERY_DB_CHOICES = FeelingBetter.DEBUG ? 
			new Object[] { "Redémarrer", "Reporter un bug", "Continuer", "Charger un script", "Réinitialiser la base" } :
				new Object[] { "Redémarrer", "Reporter un bug", "Continuer", "Charger un script" };
	/**
	 * Same first three options at the same indices as the database list, without script loading or
	 * reset.
	 */
	private static final Object[] RECOVERY_NODB_CHOICES = new Object[]{"Redémarrer", "Reporter un bug", "Continuer"};
	/**
	 * With a component, returns its enclosing window; with null, falls back to the application's
	 * main window.
	 */
	public static Window nonNullWindow(Component parentOrNull) {
		return  (parentOrNull != null) ? SwingUtilities.getWindowAncestor(parentOrNull) : UIHelper.get().getMainWindow();
	}

	/** Dialog with a choice to restart the application. Other possibility is
	 * manually losing changes by acknowledging the dialog.
	 * @param parentOrNull Can be null.
	 * @param msg The question to the user, can include other information but should
	 * indicate what the user should do, like reporting bug.
	 * @param th The encapsulated exception.
	 */
	public static boolean errorRecoveryGui(Container parentOrNull, String msg, Throwable th) {
		// SQL exceptions get the database options; any other throwable gets only restart, report
		// and continue.
		return errorRecoveryGui(parentOrNull, msg, th, th instanceof SQLException);
	}

	public static boolean errorRecoveryGui(Container parentOrNull, String msg, boolean dbOptions) {
		return errorRecoveryGui(parentOrNull, msg, null, dbOptions);
	}

	/**
	 * Returns true only when the user picks script loading or database reset and that operation
	 * reports success. Continue (index 2) and closing the dialog (index -1) match no case and
	 * return false, as do restart and bug report.
	 */
	public static boolean errorRecoveryGui(Container parentOrNull, String msg, Throwable th, boolean dbOptions) {
		Window parent = nonNullWindow(parentOrNull);
		UIHelper.logger.logWarning("Displaying recovery dialog: " + msg, null);
		int res;
		boolean retry = false;
		// The technical details line is appended only when a throwable is given, and the script
		// hint only when dbOptions is set.
		String message = msg + "\n\n" +
				"Plusieurs options s'offrent à vous :\n" + 
				"\n  - Redémarrer l'aplication puis réessayer l'opération." +
				"\n  - Si cela se reproduit, reportez le bug !" +
				"\n  - Vous pouvez aussi continuer malgré tout si vous le souhaitez," +
				"\n    mais dans tous les cas certaines données n'ont pas été sauvegardées." +
				(dbOptions ? "\n  - Si le développeur vous le conseille, vous pouvez charger" +
						"\n    un script de réparation, de mise à jour ou de sauvegarde." :
						"") +
						"\n  Pour ignorer l'erreur, fermez cette fenêtre." +
						(th != null ? "\n Détails techniques : ["+th.getMessage()+"]" : "");
		res = NarrowOptionPane.showOptionDialog(parent,
				message,
				"Récupération d'erreur",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE,
				null,
				dbOptions ? RECOVERY_DB_CHOICES : RECOVERY_NODB_CHOICES,
						null);
		// Indices follow the order of the choice arrays, so both arrays must keep their first
		// entries in the same order.
		switch(res) {
		case 0:
			restart();
			break;
		case 1:
			sendBugReport(parent, msg, th);
			break;
		case 3:
			retry = sqlImportGui(parent);
			break;
		case 4:
			retry = recreateDatabaseGui(parent);
			break;
		}
		return retry;
	}

	/**
	 * Asks for free-text circumstances, then emails the message, that text and the stack trace,
	 * with the log file attached. Any exception while asking or sending is logged and shown as a
	 * failure dialog instead of being thrown.
	 */
	public static void sendBugReport(Container parentOrNull, String msg, Throwable th) {
		Window parent = nonNullWindow(parentOrNull);
		try {
			String info = NarrowOptionPane.showInputDialog(parent,
					"Veuillez indiquer toutes les informations utiles sur les circonstances du bug (valeurs des champs textes en cas d'insertion, etc.");
			// The stack trace is captured into memory so it can become part of the mail body; it
			// stays empty when th is null.
			ByteArrayOutputStream sTrace = new ByteArrayOutputStream();
			if(th != null)
				th.printStackTrace(new PrintStream(sTrace));
			GmailSendMail.withSSLAndAttachment("Bug Report", msg+"\n"+info+"\n"+sTrace.toString(), UIHelper.logger.filePath());
			NarrowOptionPane.showMessageDialog(parent, "Le rapport de bug a été envoyé par mail.", "Rapport envoyé", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			UIHelper.logger.logError("Sending mail", e);
			failureDialog(parent,
					"Echec d'envoi du rapport d'erreur.\nVeuillez contacter le développeur.",
					"Rapport non envoyé",
					null);
		}
	}

	/**
	 * Lets the user pick an XML file and reads it through Adh with migration on, stop-on-error off
	 * and error-only debug output, overwriting existing data only if the box is ticked. The first
	 * recorded exception decides the outcome: none means success, a SAX error reports its line, a
	 * key without "Fatal" gives a warning list, and anything else is a failure.
	 */
	public static void oldDbImportGui(Component parentOrNull) {
		Window parent = nonNullWindow(parentOrNull);
		FileImportDialog d = FileImportDialog.showDialog(parent,
				"Import de l'ancienne base",
				"Ecraser les données existantes",
				"XML File",
				"xml");
		if(!d.userApprove)
			return;
		boolean migrat = true;
		boolean stop = false;
		// customBool is non-null here because a checkbox title is passed to showDialog.
		boolean overwrite = d.customBool.isSelected();
		Adh adh = new Adh(migrat, Adh.Debug.ERRORS_ONLY, stop, overwrite);
		Adh.ExceptionList excs = adh.safeReadXML(d.selectedFile);
		// Views are refreshed before the result is inspected, so they show whatever data was
		// written even when errors follow.
		TableView.refreshAll();
		if(excs.isEmpty()) {
			NarrowOptionPane.showMessageDialog(parent, "C'est bon!", "Import réalisé avec succès", JOptionPane.INFORMATION_MESSAGE);
			return;
		} else {
			String firstD = excs.get(0).getKey();
			Exception firstE = excs.get(0).getValue();
			if(firstE instanceof SAXException) {
				failureDialog(parent, "XML invalide dans le fichier, ligne "+Adh.getSAXParseLine(firstE)+" !",
						"Import annulé", null);
				return;
			}
			if(!firstD.contains("Fatal")) {
				StringBuilder msg = new StringBuilder("L'import est terminé, cependant tout ne s'est pas passé comme prévu :\n");
				int i = 0;
				for(Map.Entry<String, Exception> e : excs) {
					// The check comes before the append, so entries for i from 0 to 5 are listed.
					// For example, with eight exceptions six lines are added, then the seventh
					// pass sees 6 > 5 and adds the ellipsis instead.
					if(i++ > 5) {
						msg.append("..,\n");
						break;
					}
					msg.append(e.getKey()).append(e.getValue()).append("\n");
				}
				NarrowOptionPane.showMessageDialog(parent, msg.toString(), "Import réalisé avec succès", JOptionPane.WARNING_MESSAGE);
				return;
			} else {
				failureDialog(parent,
						"Erreur inconnue lors de l'import.",
						"Import interrompu",
						firstE);
				return;
			}
		}
	}

	/** Asks three times for confirmation, then recreates the database.
	 */
	public static boolean recreateDatabaseGui(Component parentOrNull) {
		Window parent = nonNullWindow(parentOrNull);
		int yes_no;
		// Three separate confirmations. Answering No to any of them, or closing it, cancels with
		// no change.
		for(int i = 0; i < 3; i++) {
			yes_no = NarrowOptionPane.showConfirmDialog(parent,
					" Etes-vous sûrs de vouloir éxécuter le script de réinitialisation de la base de données ?"
							+"\n Ceci va TOUT supprimer. Vous n'aurez plus que vos yeux pour pleurer."
							+"\n "+(i+1)+"e avertissement.",
							"Repartir de zéro ?",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
			if(yes_no != JOptionPane.YES_OPTION)
				return false;
		}
		// Sets the wait cursor, recreates the database, restores the cursor, drops the query cache
		// so stale results are not reused, then refreshes all views. Success returns true whether
		// the user then restarts or continues.
		try {
			UIHelper.setWaitCursor(parent);
			DatabaseHelper.get().recreateDatabase();
			UIHelper.setDefaultCursor(parent);
			Query.dropCache();
			TableView.refreshAll();
			int opt = NarrowOptionPane.showOptionDialog(parent, "L'opération s'est terminée avec succès,\n"
					+"Veuillez redémarrer l'application.",
					"Base réinitialisée !", 
					NarrowOptionPane.DEFAULT_OPTION,
					NarrowOptionPane.INFORMATION_MESSAGE,
					null,
					new String[]{"Redémarrer", "Continuer"}, "Redémarrer");
			// The options are Restart then Continue, and the returned index 0 equals YES_OPTION,
			// so only Restart relaunches; Continue (1) or closing (-1) keeps running.
			if(opt == JOptionPane.YES_OPTION)
				restart();
			return true;
		} catch (Exception e) {
			UIHelper.logger.logError("", e);
			String title  = (e instanceof IOException) ? 
					"Erreur d'entrées-sorties" : "Erreur de base de données";
					String message = "Le script ne s'est pas exécuté correctement. "+
					"Vous êtes mal !! \n" +
					"La base de donnée est corrompue, seuls la console et un programmeur SQL peuvent vous sortir de là.";
					failureDialog(parent, message, title, e);
					return false;
		}
	}

	/**
	 * Matches a whole file name containing "v", a major number, an optional one-character
	 * separator with a minor number, then a non-digit, ignoring case. For example
	 * "FeelingBetter-v3.12.jar" gives major 3 and minor 12, and "app-v4.jar" gives major 4 with no
	 * minor group.
	 */
	private static final Pattern findVersion = Pattern.compile(".*v([0-9]+)(?:.([0-9]+))?[^0-9].*", Pattern.CASE_INSENSITIVE);
	/**
	 * Outside a jar it only asks for a manual restart. Otherwise it lists jar or zip files in the
	 * working directory whose names contain "feeling" or "better", excluding source and patch
	 * archives. It picks the highest version, closes the application, starts a new JVM on it, then
	 * exits.
	 */
	public static void restart() {
		if(!UIHelper.isJar()) {
			manualRestart();
			return;
		}
		File execDir = new File(".");
		System.out.println("dir "+execDir.getAbsolutePath());
		File[] list = execDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String lower = name.toLowerCase();
				if(lower.startsWith("feelingbetter-src") ||
						lower.startsWith("feelingbetterpatch"))
					return false;
				if(!( (lower.endsWith(".jar") || lower.endsWith(".zip")) &&
						(lower.contains("feeling") || lower.contains("better"))))
					return false;
				return true;
			}
		});
		System.out.println("JARs: "+Arrays.toString(list));
		if(list.length == 0) {
			manualRestart();
			return;
		}
		// Starts from the first listed file at version 0.0. A file replaces it only with a
		// strictly higher version, compared numerically: v2.10 beats v2.5 because 10 > 5. Names
		// without a version never replace the current pick.
		File selected = list[0];
		int selVersion = 0;
		int selVMin = 0;
		for (File f : list) {
			Matcher m = findVersion.matcher(f.getName());
			if(m.matches()) {
				int version = Integer.parseInt(m.group(1));
				String vMinS = m.group(2);
				int vMin = (vMinS == null) ? 0 : Integer.parseInt(vMinS);
				System.err.format("Found %s v[%d].[%d]", f, version, vMin);
				if(version > selVersion ||
						version == selVersion && vMin > selVMin) {
					selected = f;
					selVersion = version;
					selVMin = vMin;
				}
			}
		}
		String[] command = { "java", "-jar", selected.getAbsolutePath() };
		// The application is closed before the new process starts, and the JVM exits afterwards
		// whether or not the launch succeeded.
		FeelingBetter.close();
		try {
			// inheritIO makes the child share this process's standard input, output and error
			// streams.
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			UIHelper.logger.logError("Restart failed", e);
			manualRestart();
		}
		System.exit(0);
	}

	/**
	 * Always parented to the main window, since restart has no caller component.
	 */
	protected static void manualRestart() {
		NarrowOptionPane.showMessageDialog(UIHelper.get().getMainWindow(), "Merci de redémarrer manuellement.");
	}

	/** Inserts line breaks so that lines are at most LINE_LENGTH characters long,
	 * preferably cutting near a space or a dot.
	 * @return String or null.
	 */
	public static String split(String s) {
		if(s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int begin = 0, end, cur, nearestSpace;
		char c;
		// Only a remainder strictly longer than LINE_LENGTH is cut; a remainder of LINE_LENGTH or
		// fewer characters is appended unchanged after the loop.
		while(begin + LINE_LENGTH < s.length()) {
			end = begin + LINE_LENGTH;
			cur = end-1;
			nearestSpace = end;
			// Scans backwards from the end of the window and stops at the first space or dot it
			// meets; the line ends right after it. If there is none, nearestSpace stays at end and
			// the line is cut hard. For example, 250 characters with no space or dot become lines
			// of 100, 100 and 50.
			while(cur >= begin) {
				c = s.charAt(cur--);
				if(c == ' ' || c == '.') {
					// cur was already decremented past the matched character, so cur + 2 is the
					// index just after it and the space or dot ends the line. For example, with
					// begin 0 and a space at index 60, cur becomes 59 and the line is characters 0
					// to 60.
					nearestSpace = cur + 2;
					break;
				}
			}
			sb.append(s.substring(begin, nearestSpace));
			sb.append("\n");
			begin = nearestSpace;
		}
		sb.append(s.substring(begin));
		return sb.toString();
	}

	/** Standard GUI SQL script import.
	 * @param parentOrNull Can be null.
	 * @return false if cancelled by user or if the import failed.
	 */
	public static boolean sqlImportGui(Component parentOrNull) {
		// Same flow as the old-data import but with no checkbox: loads the chosen script,
		// refreshes all views and confirms, and any exception is logged and shown with an I/O or
		// database title.
		Window parent = nonNullWindow(parentOrNull);
		FileImportDialog d = FileImportDialog.showDialog(parent, 
				"Chargement d'un fichier SQL",
				null,
				"SQL Script",
				"sql");
		if(!d.userApprove)
			return false;
		try {
			DatabaseHelper.get().loadSQL(d.selectedFile);
			TableView.refreshAll();
			NarrowOptionPane.showMessageDialog(parent, "Script importé !", "Succès", JOptionPane.INFORMATION_MESSAGE);
			return true;
		} catch (Exception e) {
			UIHelper.logger.logError("", e);
			String title  = (e instanceof IOException) ? 
					"Erreur d'entrées-sorties" : "Erreur de base de données";
					String message = "Le script ne s'est pas exécuté correctement. "+
					"Vous êtes mal !! La base de donnée est corrompue, " +
					"seuls la console et un programmeur SQL peuvent vous sortir de là.";
					failureDialog(parent, message, title, e);
					return false;
		}
	}

	/**
	 * Modal dialog wrapping a file chooser and an optional checkbox; once it closes, userApprove,
	 * selectedFile and customBool hold the outcome for the caller.
	 */
	public static class FileImportDialog extends JDialog implements ActionListener {

		/**
		 * Holds the most recently shown dialog; validateFile uses it as the parent of its error
		 * message.
		 */
		private static FileImportDialog d = null;

		// V A R S
		protected boolean userApprove = false;
		protected JFileChooser chooser;
		/**
		 * Set only by validateFile, and only when the file could be opened.
		 */
		protected File selectedFile;
		/**
		 * Stays null when no checkbox title is given, so callers must not read it in that case.
		 */
		protected JCheckBox customBool;

		// C O N S T R U C T O R S
		
		/** 
		 * @param filterExt Doesn't include dot.
		 */
		public static FileImportDialog showDialog(
				Component parent,
				String title,
				String checkBoxTitle,
				String filterDesc, String... filterExt) {
			// Modal dialog, so setVisible(true) blocks until actionPerformed hides it, and the
			// caller then reads userApprove and selectedFile. Each call builds its own dialog.
			d = new FileImportDialog(parent, title, checkBoxTitle,
					filterDesc, filterExt);
			d.setVisible(true);
			d.dispose();
			return d;
		}

		public FileImportDialog(
				Component parentOrNull,
				String title,
				String checkBoxTitle,
				String filterDesc, String[] filterExt) {
			// The default modality type blocks input to the other windows of the application until
			// the dialog is hidden.
			super(nonNullWindow(parentOrNull), title, Dialog.DEFAULT_MODALITY_TYPE);
			Window parent = nonNullWindow(parentOrNull);
			chooser = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter(filterDesc, filterExt);
			chooser.setFileFilter(filter);
			chooser.setApproveButtonText("Importer");
			chooser.setCurrentDirectory(new File("."));
			// The chooser's own Import and Cancel buttons fire action events into actionPerformed,
			// which is what closes this dialog.
			chooser.addActionListener(this);
			getContentPane().add(chooser, BorderLayout.CENTER);

			if(checkBoxTitle != null) {
				customBool = new JCheckBox(checkBoxTitle);
				getContentPane().add(customBool, BorderLayout.PAGE_END);
			}
			// pack runs before setLocationRelativeTo so the placement uses the final size.
			pack();
			setLocationRelativeTo(parent);

		}

		/**
		 * Opening and closing a stream checks that the file exists and is readable. A null,
		 * missing or unreadable file throws, shows an error, returns false and leaves selectedFile
		 * unchanged.
		 */
		protected boolean validateFile(File f) {
			try {
				InputStream in = new FileInputStream(f);
				in.close();
				selectedFile = f;
				return true;
			} catch (Exception e) {
				failureDialog(d, "Vous n'avez pas sélectionné de fichier valide.", "Impossible de continuer", null);
			}
			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only cancel and approve commands are handled; any other command is ignored.
			String c = e.getActionCommand();
			if(JFileChooser.CANCEL_SELECTION.equals(c)) {
				userApprove = false;
				setVisible(false);
			} else if(JFileChooser.APPROVE_SELECTION.equals(c)) {
				// Keeps the chooser open after an invalid file so the user can pick again; closing it
				// then approves nothing.
				userApprove = validateFile(chooser.getSelectedFile());
				setVisible(!userApprove);
			}
		}

	}

	// ERROR REPORT DIALOG

	
	/** Constraint error reporting.
	 * @param parentOrNull Can be null.
	 * @param title Title of dialog.
	 * @param e Exception.
	 */
	public static void constraint(Component parentOrNull, String title, Exception e) {
		Window parent = nonNullWindow(parentOrNull);
		NarrowOptionPane.showMessageDialog(parent,
				"Un champ est mal rempli."+
						"\nDétails: "+e.getMessage()+
						"\nSi ce n'est pas le cas, veuillez reporter un bug.",
						title,
						JOptionPane.WARNING_MESSAGE);
	}
	
	/** @param parentOrNull Can be null. */
	public static void notNull(Component parentOrNull, String val) {
		notNull(parentOrNull, "Insertion imposible", val);
	}

	/** Reports a badly filled field.
	 * @param parentOrNull Can be null.
	 * @param title Title of dialog.
	 * @param val Can be null.
	 */
	public static void notNull(Component parentOrNull, String title, String val) {
		// A value that names a Col constant is shown with its user-friendly label; any other value
		// is shown as given, and a null value prints as "null".
		Window parent = nonNullWindow(parentOrNull);
		String col = val; // Col.get "User friendly"
		try {
			if(val != null)
				col = Col.valueOf(val).getUserFriendly();
		} catch(IllegalArgumentException e) {}
		NarrowOptionPane.showMessageDialog(parent,
				"Le champ '"+col+"' est mal rempli."+
						"\n\nSi ce n'est pas le cas, veuillez reporter un bug.",
						title,
						JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * @param parentOrNull Can be null.
	 */
	public static boolean confirmDelete(Component parentOrNull) {
		// True only for Yes, because okDialog accepts OK_OPTION, which has the same value as
		// YES_OPTION.
		return okDialog(parentOrNull, "Êtes-vous sûrs de vouloir supprimer tous les éléments sélectionnés ?",
				JOptionPane.YES_NO_OPTION);
	}

	/** @param parentOrNull Can be null.
	 * @param e Cause (Exception).
	 */
	public static void cannotDelete(Container parentOrNull, Throwable e) {
		// Goes through the recovery dialog; database options appear only when e is an
		// SQLException, and the retry result is ignored.
		errorRecoveryGui(parentOrNull, "Erreur inconnue lors de la suppression.", e);
	}

	/** @param parentOrNull Can be null.
	 * @param val Name of the associated table.
	 * @param details Can be null.
	 */
	public static void cannotDelete(Component parentOrNull, String val, String details) {
		Window parent = nonNullWindow(parentOrNull);
		String table = "d'autres éléments";
		try {
			// An unknown table name makes valueOf throw, and the message falls back to a generic
			// mention of other elements.
			table = "au moins "+TableView.valueOf(val).getUserFriendly(TableView.MascFem_ConsVoy.UN);
		} catch(IllegalArgumentException e) {}
		NarrowOptionPane.showMessageDialog(parent,
				"L'élément sélectionné ne peut être supprimé car il est associé à "+table+"."
						+" Essayez de supprimer d'abord les éléments associés.\n\n"
						+"Si ce n'est pas le cas, veuillez reporter un bug."
						+(details != null ? "\n "+details : ""),
						"Suppression impossible",
						JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * @param parentOrNull Can be null.
	 */
	public static void help(Container parentOrNull) {
		Window parent = nonNullWindow(parentOrNull);
		try {
			// Renders the bundled XHTML manual in a scroll pane of 800 by 600 inside a message
			// dialog; any exception thrown while loading or parsing it is logged and reported.
			XHTMLPanel panel = new XHTMLPanel();
			panel.setDocument(Dialogs.class.getResourceAsStream(HELP_FILE), null);
			FSScrollPane scroll = new FSScrollPane(panel);
			scroll.setPreferredSize(new Dimension(800,600));
			JOptionPane.showMessageDialog( parent, scroll);
		} catch (Exception e) {
			UIHelper.logger.logError("", e);
			failureDialog(parent, "Impossible de parser le fichier d'aide.\n", e);
		}
	}

	/** @param parentOrNull Can be null.
	 */
	public static void aPropos(Container parentOrNull) {
		Window parent = nonNullWindow(parentOrNull);
		// Shows the author's contact lines and the database schema version constant.
		NarrowOptionPane.showMessageDialog(parent,
				"Auteur: Jean Dupont\n"+
						"jdupont@mail.example\n"+
						"\n"+
						"Database version: "+DatabaseConstants.VERSION);
	}


	/**
	 * Builds a table over the birthday query, loads its rows, sizes it at 400 pixels per column
	 * and six rows high, and shows it with its header. Unlike most methods here, it passes parent
	 * straight to the dialog without nonNullWindow.
	 */
	public static void birthdayDialog(JComponent parent) {
		// The anonymous subclass turns off updates for this display-only table model.
		QueryTable bTable = new QueryTable(new QueryTableModel(Query.persBirthday) {
			@Override
			protected boolean isUpdatable() {
				return false;
			}});
		bTable.initialUpdate();
		bTable.setDynamicHeight(true);
		int width = 400 * bTable.getColumnCount();
		int height = 6 * bTable.getRowHeight();
		bTable.setPreferredSize(new Dimension(width, height));
		JComponent headerPanel = bTable.headerPanel();
		Object[] dialog = new Object[] {"Anniversaires aujourd'hui :", headerPanel};
		NarrowOptionPane.showMessageDialog(parent, dialog, "Anniversaires",
				NarrowOptionPane.INFORMATION_MESSAGE);
	}



	// U T I L S

	/**
	 * @param parentOrNull Can be null.
	 */
	public static void invalidFile(Container parentOrNull, String path, Exception e) {
		failureDialog(parentOrNull, "Le fichier '"+path+"' est invalide.", e);
	}

	public static void failureDialog(Container parentOrNull, String message, Exception e) {
		failureDialog(parentOrNull, message, "Échec !", e);
	}

	/**
	 * Technical details are appended only when e is non-null and has a message.
	 */
	public static void failureDialog(Container parentOrNull, String message, String title, Exception e) {
		Window parent = nonNullWindow(parentOrNull);
		NarrowOptionPane.showMessageDialog(parent,
				message
				+((e != null && e.getMessage() != null) ?
						"\nDétails techniques : ["+e.getMessage()+"]" : ""),
						title,
						JOptionPane.ERROR_MESSAGE);
	}

	public static boolean confirmOverwrite(Container parentOrNull) {
		return okDialog(parentOrNull, "Êtes-vous sûrs de vouloir écraser le fichier existant ?", JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Uses OK and Cancel buttons instead of Yes and No; okDialog maps OK to true.
	 */
	public static boolean confirmDirCreate(Container parentOrNull) {
		return okDialog(parentOrNull, "Le dossier de destination n'existe pas. Voulez-vous le créer ?",
				JOptionPane.OK_CANCEL_OPTION);
	}

	/**
	 * Returns true only for OK_OPTION, whose value 0 also matches Yes. No, Cancel and closing the
	 * dialog (-1) all give false. The title is the look and feel's default option pane title.
	 */
	public static boolean okDialog(Component parentOrNull, String msg, int option) {
		Window parent = nonNullWindow(parentOrNull);
		switch(NarrowOptionPane.showConfirmDialog(parent, msg,
				UIManager.getString("OptionPane.titleText"),
				option)) {
		case JOptionPane.OK_OPTION:
			return true;
		case JOptionPane.CANCEL_OPTION:
		default:
			return false;
		}
	}

}
