/*
 * Stand-in for the receipt printer and its JavaPOS service, which can't be had here. It answers
 * only what CyvoRo_2.runTest calls, takes the printer's condition from the JCL entry's props and
 * prints each output to standard output.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService114;

public class ReceiptPrinterStandIn implements JposServiceInstanceFactory, InvocationHandler {

    private JposEntry entry;
    private EventCallbacks callbacks;
    private volatile int state = JposConst.JPOS_S_CLOSED;
    private int outputID;
    private int errorsLeft;
    private StringBuilder transaction;

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) {
        ReceiptPrinterStandIn service = new ReceiptPrinterStandIn();
        service.entry = entry;
        service.errorsLeft = Integer.parseInt(prop(entry, "ErrorCount", 0));
        return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {POSPrinterService114.class, JposServiceInstance.class}, service);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "open":
                callbacks = (EventCallbacks) args[1];
                state = JposConst.JPOS_S_IDLE;
                return null;
            case "getDeviceServiceVersion":
                return 1014000;
            case "claim":
            // AsyncMode and MapMode are ignored here, and output always goes to a background
            // thread. A JavaPOS printer prints synchronously while AsyncMode is false.
            case "setAsyncMode":
            case "setMapMode":
            case "deleteInstance":
                return null;
            case "setDeviceEnabled":
                if ((Boolean) args[0]) {
                    int paper = condition("RecEmpty") ? POSPrinterConst.PTR_SUE_REC_EMPTY
                            : condition("RecNearEnd") ? POSPrinterConst.PTR_SUE_REC_NEAREMPTY : POSPrinterConst.PTR_SUE_REC_PAPEROK;
                    callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), paper));
                }
                return null;
            case "getRecNearEnd":
            case "getCoverOpen":
            case "getRecEmpty":
                return condition(method.getName().substring(3));
            case "getCapRecBarCode":
                return Boolean.parseBoolean(prop(entry, "CapRecBarCode", true));
            case "transactionPrint":
                if ((Integer) args[1] == POSPrinterConst.PTR_TP_TRANSACTION) {
                    transaction = new StringBuilder();
                } else {
                    submit(transaction.toString());
                }
                return null;
            case "printNormal":
                transaction.append(args[1]);
                return null;
            case "printBarCode":
                transaction.append("[barcode, symbology " + args[2] + ": " + args[1] + "]\n");
                return null;
            case "getOutputID":
                return outputID;
            case "getState":
                return state;
            case "close":
                state = JposConst.JPOS_S_CLOSED;
                return null;
            default:
                // Any method not listed throws JPOS_E_ILLEGAL, whereas a real service answers the
                // whole POSPrinter interface.
                throw new JposException(JposConst.JPOS_E_ILLEGAL, method.getName() + " is not answered by the stand-in");
        }
    }

    private static String prop(JposEntry entry, String name, Object otherwise) {
        return String.valueOf(entry.hasPropertyWithName(name) ? entry.getPropertyValue(name) : otherwise);
    }

    private boolean condition(String name) {
        return Boolean.parseBoolean(prop(entry, name, false));
    }

    private void submit(String data) {
        int id = ++outputID;
        state = JposConst.JPOS_S_BUSY;
        Thread output = new Thread(() -> output(id, data));
        output.setDaemon(true);
        output.start();
    }

    // Each of the ErrorCount first attempts fails; the listener's answer decides retry or drop.
    private void output(int id, String data) {
        while (errorsLeft > 0) {
            errorsLeft--;
            state = JposConst.JPOS_S_ERROR;
            ErrorEvent error = new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_FAILURE, 0, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR);
            callbacks.fireErrorEvent(error);
            if (error.getErrorResponse() != JposConst.JPOS_ER_RETRY) {
                state = JposConst.JPOS_S_IDLE;
                return;
            }
            state = JposConst.JPOS_S_BUSY;
        }
        // Escape sequences are stripped and the text is written to standard output instead of
        // being printed on paper.
        System.out.print(data.replaceAll("\u001b(\\|[^A-Z]*[A-Z])?", ""));
        callbacks.fireOutputCompleteEvent(new OutputCompleteEvent(callbacks.getEventSource(), id));
        state = JposConst.JPOS_S_IDLE;
    }
}
