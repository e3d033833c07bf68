/*
 * Prints a file on a named printer and lists printer names through the Java Print Service.
 * printPdfFile opens the file as a stream and lets the printer detect its content type. It then
 * looks up the services that accept that kind of input and picks the one whose name matches. A
 * missing printer and a failed print job both surface as IOException.
 */
package personal.wuyi.client.printer;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.log4j.Logger;

/**
 * This class sends files to a printer and lists the available printers.
 *
 */
public class PrinterClient {
    private Logger logger = Logger.getLogger(getClass());

    public void printPdfFile(String filePath, String printerName) throws IOException {
        // A null or empty name is rejected before the file is opened.
        if (Strings.isNullOrEmpty(printerName)) {
            throw new IllegalArgumentException("The printer name is not legal");
        }
        // The stream must stay open until job.print returns, so the whole lookup and print happen
        // inside this block.
        try (FileInputStream fs = new FileInputStream(filePath)) {
            DocFlavor df = DocFlavor.INPUT_STREAM.AUTOSENSE;

            Doc doc = new SimpleDoc(fs, df, null);

            // Only services that accept auto-detected stream input are candidates, so a name
            // returned by getListAllPrinters can still end up "not found" here.
            PrintService[] printerList = PrintServiceLookup.lookupPrintServices(df, null);
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            aset.add(MediaTray.LARGE_CAPACITY);   // large capacity paper tray
            aset.add(OrientationRequested.PORTRAIT); // portrait layout

            PrintService targetPrinter =
                    getPrintServiceByName(Arrays.asList(printerList), printerName);

            if (targetPrinter != null) {
                DocPrintJob job = targetPrinter.createPrintJob(); // 打印任务
                try {
                    // 打印给定打印流指定打印格式的一份打印作业。
                    job.print(doc, aset);
                } catch (Exception pe) {
                    logger.error("Error occurred when printing the pdf file.", pe);
                    throw new IOException("Error occurred when printing the pdf file.", pe);
                }
            } else {
                logger.error("no printer services found: " + printerName);
                throw new IOException("no printer services found: " + printerName);
            }
        }

    }

    /**
     * Names must match exactly, with case counting. With duplicate names, the first service in the
     * list wins. Returns null when nothing matches.
     */
    private PrintService getPrintServiceByName(List<PrintService> printerList,
                                               String printerName) {
        for (PrintService printer : printerList) {
            if (printer.getName().equals(printerName)) {
                return printer;
            }
        }

        return null;
    }

    public List<String> getListAllPrinters() {
        List<String> printerList = new ArrayList<String>();
        // A null flavor and null attributes mean no filtering, so every service the platform knows
        // is listed.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printer : printServices) {
            printerList.add(printer.getName());
        }

        return printerList;
    }
}
