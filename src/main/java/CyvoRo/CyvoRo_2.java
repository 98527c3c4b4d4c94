/*
 * Prints a parking-entry receipt on a JavaPOS POSPrinter and logs the device's events to standard
 * output. runTest loads the configuration file named in its arguments, opens, claims and enables
 * the printer in asynchronous metric mode, then sends the receipt as one transaction if the paper
 * and cover checks pass. The listener methods on this same object receive that request's events.
 * The finally block waits for the printer to go idle before closing it.
 */
package CyvoRo;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class CyvoRo_2 implements OutputCompleteListener, StatusUpdateListener, ErrorListener {

    public CyvoRo_2() {
    }

    /**
     * Runs once the asynchronous transaction finishes; the ID matches the one logged after
     * submission.
     */
    public void outputCompleteOccurred(OutputCompleteEvent obj) {
        System.out.println("OutputCompleteEvent received: time = " + System.currentTimeMillis() + " output id = " + obj.getOutputID());
    }

    public void statusUpdateOccurred(StatusUpdateEvent obj) {
        System.out.println("StatusUpdateEvent : status id = " + obj.getStatus());
    }

    public void errorOccurred(ErrorEvent obj) {
        System.out.println("ErrorEvent received: time = " + System.currentTimeMillis() + " error code = " + obj.getErrorCode() + " error code extended = " + obj.getErrorCodeExtended());
        try {
            // Every error event gets the retry response after this pause, so each failure leads to
            // another attempt.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        // Ask the service to retry the failed output
        obj.setErrorResponse(JposConst.JPOS_ER_RETRY);
    }

    public void runTest(String arguments[]) {

        // Arguments are positional: 0 is the header, 1 the time, 2 the date, 3 the Code 39 data, 4
        // the logical device name and 7 the configuration file, so at least eight entries are
        // needed.
        String barcodeData = arguments[3];
        String logicalName = arguments[4];

        // Set before the printer is created and opened so the logical name can be resolved from
        // this file.
        System.setProperty("jpos.config.populatorFile", arguments[7]);
        POSPrinter posPrinter = new POSPrinter();
        String ESC = "\u001b";
        String LF = "\n";

        try {
            posPrinter.addOutputCompleteListener(this);
            posPrinter.addStatusUpdateListener(this);
            posPrinter.addErrorListener(this);
            System.out.println(logicalName);
            posPrinter.open(logicalName);
            posPrinter.claim(1);
            posPrinter.setDeviceEnabled(true);
            // Print calls now return at once, and completion arrives through
            // outputCompleteOccurred.
            posPrinter.setAsyncMode(true);
            // Metric units are 0.01 mm, so the barcode sizes below are 1000 = 10 mm high and 6000
            // = 60 mm wide.
            posPrinter.setMapMode(POSPrinterConst.PTR_MM_METRIC);

            // Near end, then cover open, then empty are checked; the first true one is logged and
            // nothing prints.
            if (posPrinter.getRecNearEnd()) {
                System.out.println("printer.getRecNearEnd() == true");
            } else {
                if (posPrinter.getCoverOpen()) {
                    System.out.println("printer.getCoverOpen() == true");
                } else {
                    if (posPrinter.getRecEmpty()) {
                        System.out.println("printer.getRecEmpty() == true");
                    } else {
                        // Output up to the PTR_TP_NORMAL call is buffered and sent as one job.
                        posPrinter.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
                        // ESC|cA centers, ESC|4C doubles width and height, and ESC|bC bolds the
                        // header.
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|cA" + ESC + "|4C" + ESC + "|bC" + arguments[0] + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "    Hora:   " + arguments[1] + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "    Fecha:  " + arguments[2] + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + LF + LF);
                        // Only the Code 39 barcode depends on reported support; the QR code below
                        // is sent unconditionally.
                        if (posPrinter.getCapRecBarCode()) {
                            posPrinter.printBarCode(POSPrinterConst.PTR_S_RECEIPT, barcodeData, POSPrinterConst.PTR_BCS_Code39, 1000, 6000, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW);
                            posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + LF);
                        }
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, LF + ESC + "|bC   PARA SALIR PRESENTE ESTE TICKET");
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, LF + ESC + "   PARQUEADERO TARIFADO PARA " + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "   ESTUDIANTES Y DOCENTES.");
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, LF + ESC + "   NO NOS RESPONSABILIZAMOS POR DAÑOS" + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "   O PERDIDAS EN SU VEHICULO." + LF + LF + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "   LA PERDIDA DE ESTE COMPROBANTE, GENERARA" + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "   UNA MULTA DE 5,00$ DOLARES" + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, "   Tarifa 0.25$ / Hora " + LF);
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, LF + ESC + "|bCwww.ticketvendor.example" + LF);
                        posPrinter.printBarCode(POSPrinterConst.PTR_S_RECEIPT, "http://www.ticketvendor.example", POSPrinterConst.PTR_BCS_QRCODE, 1000, 6000, POSPrinterConst.PTR_BC_RIGHT, POSPrinterConst.PTR_BC_TEXT_BELOW);

                        // Feeds and cuts the paper before the transaction ends.
                        posPrinter.printNormal(POSPrinterConst.PTR_S_RECEIPT, ESC + "|100fP");
                        posPrinter.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
                        System.out.println("Async transaction print submited: time = " + System.currentTimeMillis() + " output id = " + posPrinter.getOutputID());
                    }
                }
            }
        } catch (JposException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // A printer that never opened stays closed and is skipped; otherwise this spins
                // with zero sleeps until queued output drains, ignoring any exception.
                if (posPrinter.getState() != JposConst.JPOS_S_CLOSED) {
                    // Wait for the asynchronous output to finish before closing
                    while (posPrinter.getState() != JposConst.JPOS_S_IDLE) {
                        Thread.sleep(0);
                    }
                    posPrinter.close();
                }
            } catch (Exception ex) {
            }
        }
        System.out.println("StarReceiptTest finished.");
    }
}
