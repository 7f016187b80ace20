package org.dorbeza.feelingbetter.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Load configuration from project and user config file.
 * The config file is simple key,: value properties, one by line.
 *
 * The system property file is URI /feeling.properties,
 * and the user property file is ~/.feelingbetter
 */
public class Config
{
    /**
     * Configuration keys
     */
    public static enum C
    {
        locale,
        userConfig, //path to user configuration file
        logFile,
        outDirWin,
        outDirLin,
        dbLocation,
        dbUserName, //username for connection to database
        dbPassword, //password for db conn
        dbCatalog, //Database name/catalog
        dbHoursBeforeReconnect, //hours before reconnect
        dbQueryLimit,
        dbQueryOrderPers,
        mysqldumpWin,
        mysqldumpLin,
        backupDirWin,
        backupDirLin,
    	backupFile,
        mwHeight, //Main window initial size (px)
        mwWidth, //Main window initial size (px)
        mwFontZoom,
        skin,
        iconFolder,
        resourceFolder,
        buttonSize,
        iconSize,
        iconButtonSize,
        iconMenuSize,
        iconTreeSize,
        iconMaxSz600,
        iconMaxSz800,
        iconMaxSz900,
        iconMaxSz1024,
        tableRowHeight,
    	fieldDefaultLength,
        fieldMaxLength,
        formGap,
        minFilterLength,
        inputChequeMinLen, //Min/max length for cheque numbers
        inputChequeMaxLen,
    	
    	//Contact persos
    	senderAddress,
    	senderPassword,
    	developerAddress,
    	smtpHost, //mail server for bug reports, Gmail's by default
    	smtpPort,
    	smtpSslTrust, //hosts whose certificate is trusted without check (a local test server)
    	
    	//Promotions
    	heureDebutSoiree,
    	reducEtudiant,
    	reducCouple,
    	reducFamille,
    	reducParrainage,
    	reducCompetF,
    	reducCompetS,
    	
    	//Devis
    	devisTemplate,
    	factureTemplate,
    	devisPath,
    	facturePath;
    }
    
    private static Config config = null;
    private static boolean errorOccurred = false;
    /**
     * Leading slash makes Class.getResourceAsStream resolve from the classpath root, not from this
     * package.
     */
    private static final String defaultSystemFile = "/feeling.properties";
    private static final String defaultUserFile = System.getProperty("user.home")+File.separator+".feelingbetter"; //$NON-NLS-1$
    
    private String systemFile;
    private String userFile;
    private Properties properties;
    private boolean modified = false;
    
    /**
     * Load config from /feeling.properties for project and the user config file
     * @return false if an error occurred while reading the system config
     */
    public static boolean load()
    {
        // Lazy single instance. Once reading the system config fails, every later call returns
        // false and getters fall back to their defaults.
        if (config == null && !errorOccurred) {
            config = new Config();
        }
        
        return !errorOccurred;
    }
    
    private Config()
    {
        this(defaultSystemFile);
    }
    
    private Config(String file)
    {
        this.systemFile = file;
        this.properties = new Properties();
        this.readImpl();
    }
    
    /**
     * Precondition: load() must have run, since config is dereferenced without a check.
     */
    public static void read()
    {
        config.readImpl();
    }
    
    /**
     * Do the real reading
     */
    private void readImpl()
    {
        InputStream systemIn;
        try {
            systemIn = Config.class.getResourceAsStream(this.systemFile);
            if (systemIn == null) throw new FileNotFoundException(this.systemFile);
            
            try {
                Properties systemProperties = new Properties();
                systemProperties.load(systemIn);
                
                //Now try to open user config, if exists
                this.properties = new Properties(systemProperties);
                //try to parse user config file (override default properties)
                try {
                    // The user file location can only come from the system file, because the user
                    // file is not read yet.
                    this.userFile = systemProperties.getProperty(C.userConfig.name(), Config.defaultUserFile);
                    File f = new File(this.userFile);
                    if (f.exists()) {
                        InputStream userIn = new FileInputStream(this.userFile);
                        try {
                            this.properties.load(userIn);
                        }
                        catch (IOException e) {
                            safeLogError("Error reading user config.", e); //$NON-NLS-1$
                        }
                        finally {
                            userIn.close();
                        }
                    }
                }
                catch (Exception e) {
                    safeLogError("Error opening user config.", e); //$NON-NLS-1$
                }
            }
            catch (IOException e) {
                safeLogError("Error reading system config.", e); //$NON-NLS-1$
                Config.errorOccurred = true;
            }
            finally {
                systemIn.close();
            }
        }
        catch (IOException e) {
            safeLogError("Error opening system config.", e); //$NON-NLS-1$
            Config.errorOccurred = true;
        }
    }
    
    public static String getString(C key, String defaultValue)
    {
        if (!load()) return defaultValue;
        return config.properties.getProperty(key.name(), defaultValue);
    }

    /**
     * A missing key returns the default silently. An unparsable value shows a modal dialog, then
     * also returns the default.
     */
    public static int getInt(C key, int defaultValue)
    {
    	String res = getString(key, null);
    	if (res == null) return defaultValue;
    	else {
    		try {
    			return Integer.parseInt(res);
    		}
    		catch (NumberFormatException nfe)
    		{
    			JOptionPane.showMessageDialog(null, String.format("Impossible de lire la propriété %s, veuillez vérifier le fichier %s", key, Config.config.systemFile, Config.config.userFile));
    			return defaultValue;
    		}
    	}
    }
    
    /**
     * Add the specific property to config.
     */
    public static void put(C key, Object value)
    {
        // The modified flag stays true until a save succeeds, so isModified reports unsaved
        // changes.
        if (!load()) return;
        config.properties.put(key.name(), value);
        config.modified = true;
    }
    
    /**
     * Precondition: load() must have run, since config is dereferenced without a check.
     */
    public static void save()
    {
        config.saveImpl();
    }
    
    private void saveImpl()
    {
        if (!load()) return;
        try {
            // Overwrites the user file with the full set of user-level properties.
            FileOutputStream out = new FileOutputStream(this.userFile);
            try {
                this.properties.store(out, null);
                this.modified = false;
            }
            catch (IOException e) {
                safeLogError("Error saving properties.", e); //$NON-NLS-1$
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            safeLogError("Error opening properties for saving.", e); //$NON-NLS-1$
        }
    }
    
    public static boolean isModified()
    {
        return Config.config.modified;
    }
    
    /**
     * Log error if we can, else print it to stderr (if this method is used at start, we may have a logger null)
     */
    private static void safeLogError(String msg, Throwable e)
    {
        if (UIHelper.logger != null) {
            UIHelper.logger.logError(msg, e);
        }
        else {
            System.err.println(msg);
            e.printStackTrace();
        }
    }
}
