/*
 * Lets the user export a JDBC result set to an Excel workbook and then opens the saved file.
 * exportAndSave asks for a target path, has exportRsToExcel build the workbook from the result
 * set, and hands it to saveExcelToFile. It then tries to open the file with the desktop's default
 * application. Each failure is logged and reported in a dialog.
 */
package org.dorbeza.feelingbetter.io;

import static org.dorbeza.feelingbetter.ui.generic.UIHelper.logger;

import java.awt.Container;
import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.dorbeza.feelingbetter.io.db.DatabaseHelper;
import org.dorbeza.feelingbetter.ui.Dialogs;
import org.dorbeza.feelingbetter.ui.NarrowOptionPane;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

/**
 * Export data to Excel files.
 */
public class Export {
    private static final String EXCEL_FILEEXT = "xls"; //$NON-NLS-1$
    
    /**
     * Export the resultset speficied to Excel file.
     * Dialog boxes will open: One to specify path, and one to warn about error & success.
     */
    public static void exportAndSave(Container parentOrNull, ResultSet rs)
    {
        // An open dialog is used to pick the save target; returnVal is APPROVE_OPTION only when
        // the user confirms a file.
        JFileChooser chooser = new JFileChooser();
        FileFilter filter = new FileNameExtensionFilter("Fichiers Excel", EXCEL_FILEEXT); //$NON-NLS-1$
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(UIHelper.getWindowForComponent(parentOrNull));

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            if (file == null) return;
            // A name needs at least one character, a dot and at least one more character to count
            // as having an extension, so "report" becomes "report.xls" while "data.csv" is kept as
            // it is.
            if (!file.getName().matches(".+\\..+")) { //$NON-NLS-1$
                file = new File(file.getAbsolutePath()+"." + EXCEL_FILEEXT); //$NON-NLS-1$
            }
            String path = file.getAbsolutePath();
            try
            {
                // The whole workbook is built in memory before the file is opened, so a
                // SQLException while reading rows leaves no file written.
                saveExcelToFile(exportRsToExcel(rs), file);
                try
                {
                    // When the desktop API is unavailable the method returns after a successful
                    // save without showing any message.
                    if (! Desktop.isDesktopSupported() ) {
                        return;
                    }
                    Desktop.getDesktop().open(file);
                }
                catch (UnsupportedOperationException | IOException e)
                {
                    logger.logError("Cannot open "+file, e);
                    NarrowOptionPane.showMessageDialog(parentOrNull, new StringBuilder("Fichier ").append(path).append(" exporté avec succès.") //$NON-NLS-1$
                                                                                                            .append("\nVeuillez l'ouvrir manuellement.").toString()); //$NON-NLS-1$
                    return;
                }
            } catch (FileNotFoundException e) {
                logger.logError("", e);
                Dialogs.invalidFile(parentOrNull, path, e);
            }
            catch (IOException e) {
                logger.logError("", e);
                Dialogs.invalidFile(parentOrNull, path, e);
            }
            catch (SQLException e) {
                logger.logError("File: "+path+", rsRow: "+DatabaseHelper.rsRowToString(rs), e);
                Dialogs.failureDialog(parentOrNull, "L'export a échoué (Impossible de récupérer les données à exporter).", e);
            }
        }
    }
    
    /**
     * Builds a workbook with a header row and one row per resultset row
     */
    public static Workbook exportRsToExcel(ResultSet rs) throws SQLException
    {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Excel Sheet"); //$NON-NLS-1$
        
        // Row 0 holds the headers, which is why the data rows start at index 1.
        HSSFRow rowhead = sheet.createRow(0);
        
        //Column headers
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            // JDBC columns are 1-based and POI cells are 0-based, hence 1 + i. A header reads like
            // "Label [table.column]".
            rowhead.createCell(i).setCellValue(rsmd.getColumnLabel(1 + i)
                                            +" ["+rsmd.getTableName(1 + i)+"."+rsmd.getColumnName(1 + i)+"]");
        }
        
        //Row data
        int rowIndex = 1; //start of first data field
        // Rewinding makes the export start at the first row even if the result set was already
        // read. JDBC throws a SQLException here for a TYPE_FORWARD_ONLY result set.
        rs.beforeFirst();
        while (rs.next()) {
            HSSFRow row = sheet.createRow(rowIndex);
            //column
            for (int i = 0; i < columnCount; i++)
            {
                // Floating and decimal SQL types become numeric double cells, and INTEGER and
                // BOOLEAN become numeric int cells. Every other type is written as text. getDouble
                // and getInt return 0 for SQL NULL, so a null number shows as 0.
                switch (rsmd.getColumnType(1 + i)) {
                case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.FLOAT:
                case java.sql.Types.DOUBLE:
                    row.createCell(i).setCellValue(rs.getDouble(1 + i));
                    break;
                 
                case java.sql.Types.INTEGER:
                    row.createCell(i).setCellValue(rs.getInt(1 + i));
                    break;
                
                case java.sql.Types.BOOLEAN: //for completeness :p
                    row.createCell(i).setCellValue(rs.getInt(1 + i));
                    break;
                    
                default:
                    row.createCell(i).setCellValue(rs.getString(1 + i));
                    break;
                }
                logger.log(String.format("Writing cell (%d,%d)", rowIndex, i));
            }
            rowIndex++;
        }
        return workbook;
    }
    
    /**
     * Writes the workbook into the given file
     */
    public static void saveExcelToFile(Workbook wb, File file) throws FileNotFoundException, IOException
    {
        logger.log("Saving workbook with "+wb.getNumberOfSheets()+" sheets into "+file.getAbsolutePath());
        // An existing file at this path is overwritten.
        FileOutputStream fileOut = new FileOutputStream(file);
        wb.write(fileOut);
        fileOut.close();
    }
}
