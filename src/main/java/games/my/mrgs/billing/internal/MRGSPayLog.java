/*
 * Keeps a process-wide, timestamped text log of billing events in memory and can ship it to the
 * server as one report. The static log methods write each message both to the shared buffer and to
 * MRGSLog. sendToServer wraps the buffer in a request map, queues it with MRGSTransferManager and
 * empties the buffer. clear discards the buffer, but first sends it when setSendForce has raised
 * the force flag, which it then resets.
 */
package games.my.mrgs.billing.internal;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

/** Billing log class. Facilitates billing diagnostic. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSPayLog {
    private static final String TAG = "MRGSPayLog";
    private static MRGSPayLog _instance;
    private final StringBuffer _buff = new StringBuffer();
    private boolean _sendForce = false;

    private MRGSPayLog() {}

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized MRGSPayLog instance() {
        if (_instance == null) {
            _instance = new MRGSPayLog();
        }
        return _instance;
    }

    /**
     * Writes each pair as the key and value in double quotes joined by =, followed by a comma and
     * space; a null bundle gives (null) and an empty bundle an empty string.
     */
    static String convert(Bundle bundle) {
        String res = "";
        if (bundle == null) {
            res = "(null)";
        } else {
            Set<String> set = bundle.keySet();
            StringBuilder sb = new StringBuilder();
            for (String key : set) {
                sb.append('"').append(key)
                        .append("\"=\"").append(bundle.get(key)).append("\", ");
            }

            res = sb.toString();
        }
        return res;
    }

    public static void log(String tag, String msg) {
        instance().add(tag, msg);
        MRGSLog.d(tag + msg);
    }

    public static void log(String tag, String msg, MRGSBillingProduct item) {
        String itemStr = "";
        if (item == null) {
            itemStr = "MRGSPurchaseItem is (null)";
        } else {
            itemStr = item.toString();
        }

        instance().add(tag, msg + " " + itemStr);
        MRGSLog.d(tag + msg + " " + itemStr);
    }

    public static void setSendForce() {
        instance().sendForce(true);
    }

    public synchronized void add(String tag, String message) {
        Calendar cal = Calendar.getInstance();

        // Each buffered line is the bracketed timestamp, the process id, a dash, then
        // [tag]:message and a newline.
        SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
        Log.d(TAG, "add: [" + tag + "]: " + message);
        String dateAsString = dateFormat.format(cal.getTime());
        _buff.append(dateAsString)
                .append(android.os.Process.myPid())
                .append(" - ")
                .append("[").append(tag).append("]:").append(message)
                .append("\n");
    }

    public synchronized void clear() {
        if (isSendForce()) {
            sendToServer("Force send info");
            sendForce(false);
        }

        _buff.setLength(0);
    }

    public synchronized boolean isSendForce() {
        return _sendForce;
    }

    public synchronized void sendForce(boolean force) {
        _sendForce = force;
    }

    /**
     * The reason line goes at the front of the report, and the buffer is emptied once copied into
     * the POST map, so each report carries only lines logged since the last send or clear.
     */
    public synchronized void sendToServer(String methodName) {
        // add reason
        _buff.insert(0, methodName + "\n");
        final MRGSMap EmptyRequest = new MRGSMap();
        MRGSMap query = new MRGSMap();
        query.put("action", "HandleException");
        EmptyRequest.put("GET", query);
        MRGSMap postParams = new MRGSMap();
        postParams.put("Description", _buff.toString());
        postParams.put("Reason", "MRGSPayLog");
        EmptyRequest.put("POST", postParams);
        _buff.setLength(0);
        MRGSTransferManager.addToSendingBuffer(EmptyRequest);
    }

}
