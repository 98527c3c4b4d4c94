/*
 * Checks what CyvoRo_2.runTest prints for each printer condition: a ready printer, three not-ready
 * conditions, a missing barcode capability, a first output that fails, and an unknown device. Each
 * test calls run, which captures standard output and error together as one string. The test then
 * looks for marker lines and checks the order they appear in.
 */
package CyvoRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

// Runs CyvoRo_2.runTest with JavaApplication2's arguments on the stand-in entries of jposTest.xml.
public class CyvoRo_2Test {

    /**
     * Checked with endsWith, so nothing such as a late exception trace may be printed after
     * runTest's closing message.
     */
    private static final String FINISHED = "StarReceiptTest finished.\n";

    private static String run(String logicalName) {
        // Only the logical name at index 4 changes between tests; it picks which entry of
        // jposTest.xml is opened.
        String[] arguments = {"PARQUEADERO EJEMPLO", "22:04:49", "2021-04-12", "119288100449", logicalName, "20",
            "ABCD1234", "src/test/resources/jposTest.xml", "Dispensador Automatico"};
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Error output goes into the same buffer, so exception traces can be asserted on and their
        // order against normal output is kept.
        System.setErr(System.out);
        try {
            new CyvoRo_2().runTest(arguments);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    /**
     * The timeout stops the test if runTest waits forever for an output event that never comes.
     */
    @Test(timeout = 20000)
    public void printsTheTicketThenItsOutputComplete() {
        String printed = run("Ready");
        Matcher submitted = Pattern.compile("print submited: time = \\d+ output id = (\\d+)\n").matcher(printed);
        assertTrue(printed, submitted.find());
        // Reusing the captured id makes sure the completion event belongs to this very print.
        Matcher complete = Pattern.compile("OutputCompleteEvent received: time = \\d+ output id = " + submitted.group(1) + "\n").matcher(printed);
        assertTrue(printed, complete.find());
        int status = printed.indexOf("StatusUpdateEvent : status id = 26");
        int name = printed.indexOf("PARQUEADERO EJEMPLO\n    Hora:   22:04:49\n    Fecha:  2021-04-12\n");
        int code39 = printed.indexOf("[barcode, symbology 108: 119288100449]");
        int footer = printed.indexOf("   UNA MULTA DE 5,00$ DOLARES\n");
        int qr = printed.indexOf("[barcode, symbology 204: http://www.ticketvendor.example]");
        // The chain also proves that every marker was found: if name were missing it would be -1,
        // and status < name would fail.
        assertTrue(printed, 0 <= status && status < name && name < code39 && code39 < footer && footer < qr && qr < complete.start());
        assertFalse(printed, printed.contains("\u001b"));
        assertTrue(printed, printed.endsWith(FINISHED));
    }

    @Test(timeout = 20000)
    public void printsNoTicketWhenThePrinterIsNotReady() {
        // Each condition runs the whole program again; the program must name the getter that
        // blocked it and never submit a print.
        for (String condition : new String[] {"RecNearEnd", "CoverOpen", "RecEmpty"}) {
            String printed = run(condition);
            assertTrue(printed, printed.contains("printer.get" + condition + "() == true\n"));
            assertFalse(printed, printed.contains("PARQUEADERO EJEMPLO") || printed.contains("submited"));
            assertTrue(printed, printed.endsWith(FINISHED));
        }
    }

    @Test(timeout = 20000)
    public void leavesOutTheFirstBarcodeWithoutTheCapability() {
        String printed = run("NoBarcode");
        assertFalse(printed, printed.contains("119288100449"));
        assertTrue(printed, printed.contains("[barcode, symbology 204: http://www.ticketvendor.example]"));
    }

    @Test(timeout = 20000)
    public void retriesAFailedOutputAndPrintsTheTicketOnce() {
        String printed = run("OutputError");
        int error = printed.indexOf("error code = 111 error code extended = 0\n");
        assertTrue(printed, 0 <= error && error < printed.indexOf("PARQUEADERO EJEMPLO"));
        // The -1 limit keeps a trailing empty piece, so one occurrence splits into exactly 2
        // pieces and a duplicated ticket would give 3.
        assertEquals(printed, 2, printed.split("PARA SALIR PRESENTE ESTE TICKET", -1).length);
        assertTrue(printed, printed.contains("OutputCompleteEvent received"));
    }

    @Test(timeout = 20000)
    public void endsWithoutWaitingWhenTheDeviceIsUnknown() {
        String printed = run("NoSuchPrinter");
        // The exception trace arrives through the redirected error stream.
        assertTrue(printed, printed.contains("jpos.JposException"));
        assertFalse(printed, printed.contains("submited"));
        assertTrue(printed, printed.endsWith(FINISHED));
    }
}
