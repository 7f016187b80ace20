/*
 * Adapts java.util.logging to the program's GenericLogger, sending log calls to a named JUL Logger
 * at INFO, WARNING or SEVERE. The constructor attaches a file handler that appends to the
 * configured log path or to the home-directory default. The second constructor also adds a handler
 * that appends each formatted record to a text pane on the Swing thread. close removes and closes
 * every handler of that logger.
 */
package org.dorbeza.feelingbetter;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.ui.generic.GenericLogger;

/**
 * GenericLogger over java.util.logging, writing to the file named by Config logFile, and to a text
 * pane when one is given.
 */
public class JULLogger implements GenericLogger {
	private final Logger logger;
	private final String filePath;

	public JULLogger(String name) {
		logger = Logger.getLogger(name);
		// Default when Config has no logFile: feelingbetter.log in the user's home directory.
		filePath = Config.getString(Config.C.logFile, System.getProperty("user.home") + "/feelingbetter.log");
		try {
			// The true argument appends to an existing file instead of replacing it; if opening
			// fails, the failure goes to the logger's other handlers and construction still
			// completes.
			FileHandler fh = new FileHandler(filePath, true);
			fh.setFormatter(new SimpleFormatter());
			logger.addHandler(fh);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot write log file " + filePath, e);
		}
	}

	public JULLogger(String name, final JTextPane pane) {
		this(name);
		final SimpleFormatter formatter = new SimpleFormatter();
		logger.addHandler(new Handler() {
			@Override
			public void publish(final LogRecord record) {
				final String line = formatter.format(record);
				// publish may run on any thread, so the line is formatted here and only the insert
				// into the pane is posted to the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Document doc = pane.getDocument();
						try {
							doc.insertString(doc.getLength(), line, null);
						} catch (BadLocationException e) {
							// the end of the document is always a valid location
						}
					}
				});
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Override
	public void log(String s) {
		logger.info(s);
	}

	@Override
	public void log(String s, Object... args) {
		// Formats with String.format, so log("%d rows", 3) records "3 rows".
		logger.info(String.format(s, args));
	}

	@Override
	public void logWarning(String s, Throwable e) {
		logger.log(Level.WARNING, s, e);
	}

	@Override
	public void logError(String s, Throwable e) {
		logger.log(Level.SEVERE, s, e);
	}

	@Override
	public void close() {
		// getHandlers returns an array, so removing handlers inside this loop does not disturb it.
		for (Handler h : logger.getHandlers()) {
			logger.removeHandler(h);
			h.close();
		}
	}

	@Override
	public String filePath() {
		return filePath;
	}
}
