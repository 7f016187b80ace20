/*
 * Opens a window that applies a classpath SQL patch to the feelingbetter MySQL catalog when its
 * button is pressed. main installs a logger that writes into a text pane and opens one connection.
 * If connecting fails, the error is logged and no window is shown. The button's action feeds the
 * patch resource to ScriptRunner over that shared connection and reports the outcome in the same
 * pane.
 */
package org.dorbeza.feelingbetter.io.db;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

import org.dorbeza.feelingbetter.JULLogger;
import org.dorbeza.feelingbetter.io.GmailSendMail;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class PatchRunner {

    private static final String DATABASE_PATCH_PATH = "/database/patch.sql";
    
    public static void main(String[] args) {

        JTextPane textPane = new JTextPane();
        // The logger is installed before connecting, so the connection error and every later
        // message go through it.
        UIHelper.setLogger(new JULLogger("PatchLogger", textPane));

        String dbLocation = "jdbc:mysql://localhost:3306";
        String dbUserName = "root";
        String dbPassword = "mysql";

        // Declared final so the button's anonymous action can capture it; every click reuses this
        // single connection.
        final Connection con;
        try {
            con = DriverManager.getConnection(dbLocation, dbUserName, dbPassword);
            con.setCatalog("feelingbetter");
        } catch (SQLException e1) {
            UIHelper.logger.logError("", e1);
            return;
        }

        JButton patchB = new JButton(new AbstractAction("Patcher !") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                ScriptRunner updateRunner = new ScriptRunner(con, false, true);
                // The resource is reopened on each click, so the patch can be run again; a null
                // stream means the file is not on the classpath.
                InputStream is = ScriptRunner.class.getResourceAsStream(DATABASE_PATCH_PATH);
                if (is == null) {
                    UIHelper.logger.log("No patch");
                    return;
                }
                UIHelper.logger.logWarning("Applying " + DATABASE_PATCH_PATH + '.', null);

                try {
                    updateRunner.runScript(new InputStreamReader(is));
                    UIHelper.logger.logWarning("Success !!", null);
                } catch (IOException | SQLException e) {
                    // The default dialog offers Yes, No and Cancel. Only Yes returns 0, which
                    // equals OK_OPTION, so only Yes passes the pane's whole log to
                    // GmailSendMail.withSSL and exits. Any other choice falls through to logging
                    // the error.
                    if (JOptionPane.showConfirmDialog(textPane, "Error ! See log.\n\nSend a bug report and exit ?") 
                            == JOptionPane.OK_OPTION) {
                        GmailSendMail.withSSL("FeelingBetter Patch failed", textPane.getText());
                        System.exit(0);
                    }
                    UIHelper.logger.logError("Update failed, throwing again", e);
                }
            }
        });

        JFrame f = new JFrame("Feeling Better Patch");
        f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        f.setContentPane(UIHelper.createVBox(patchB, new JScrollPane(textPane)));
        f.setSize(new Dimension(800, 600));
        f.setVisible(true);
    }
}
