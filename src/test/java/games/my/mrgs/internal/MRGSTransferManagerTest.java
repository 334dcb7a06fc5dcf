/*
 * Covers the transfer manager's sending buffer and how it handles request queries. The first test
 * points the SDK at a closed port so every send fails, queues three requests with different flags,
 * waits for one sending pass, then pauses and decodes the buffer file written on pause to see
 * which requests were kept. The second checks that replacing the project id and converting a
 * request to MRGSMap keep the query as written. queued reads the buffer in memory through
 * reflection, and stored reads it from the file.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.api.ApiUtils;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {

    @Test
    public void pauseStoresFailedRequestsExceptDontResendAndNotStore() throws Exception {
        // A port that refuses connections, so every send fails.
        int port;
        // Binding port 0 gets a free port, and closing the socket at the end of the try leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(context);
        MRGService.getInstance().setHost("localhost:" + port);
        MRGService.service(context, MRGServiceParams.init("123", "secret", MRGSPlatform.ANDROID));

        // "kept" has advertisingid 3 in SENDING_PARAMS, which is checked once it is stored;
        // "notStored" has NOT_STORE, and "once" has SEND_NOW with DONT_RESEND.
        MRGSTransferManager.addToSendingBuffer(request("kept", new MRGSMap("advertisingid", 3)));
        MRGSTransferManager.addToSendingBuffer(request("notStored", new MRGSMap("NOT_STORE", true)));
        MRGSTransferManager.addToSendingBuffer(request("once", new MRGSMap("SEND_NOW", true).addObject("DONT_RESEND", true)));
        // One pass has tried them all: "once" is dropped, "kept" is back in the buffer.
        await(() -> queued().contains("kept") && !queued().contains("once"));
        // Deleting the old file first means stored() can only read what this onPause writes.
        new File(MRGSFileManager.getWritableAppPath() + "sendingBuffer.buf").delete();
        MRGSTransferManager.onPause();

        // stored returns null until the file decodes whole, so await keeps polling through a
        // partial write.
        List<MRGSMap> stored = await(MRGSTransferManagerTest::stored);
        // Only "kept" is stored: NOT_STORE keeps "notStored" out of the file, and "once" was
        // dropped after its failed send.
        assertEquals(1, stored.size());
        assertEquals("kept", stored.get(0).getFromPath("GET", "action"));
        assertEquals(3, stored.get(0).getFromPath("SENDING_PARAMS", "advertisingid"));
    }

    // A queued request keeps its query as written: moved to another project, an escaped value
    // is not escaped again, and a pair without a value is read with an empty one.
    @Test
    public void requestQueryIsKeptAsWritten() {
        // Project id 123 in the path becomes 456 and the path ends with a slash, while %20 stays
        // as written instead of becoming %2520.
        HttpRequest moved = ApiUtils.replaceProjectId("456", new HttpRequest.Builder().url("http://127.0.0.1/x/123/y?p=a%20b").build());
        assertEquals("/x/456/y/", moved.url().getPath());
        assertEquals("p=a%20b", moved.url().getQuery());

        MRGSMap map = TransferUtils.toMRGSMap(new HttpRequest.Builder().url("http://127.0.0.1/a/b/c?flag&x=1").build());
        // "flag" has no "=", so it is read with an empty value.
        assertEquals("", map.getFromPath("params", "GET", "flag"));
        assertEquals("1", map.getFromPath("params", "GET", "x"));
    }

    /** The actions in the sending buffer. */
    @SuppressWarnings("unchecked")
    private static List<Object> queued() throws Exception {
        // The buffer is a private static field, so it is read through reflection with a null
        // target.
        Field field = MRGSTransferManager.class.getDeclaredField("_sendingBuffer");
        field.setAccessible(true);
        List<MRGSMap> buffer = (List<MRGSMap>) field.get(null);
        // Copying under the list's monitor avoids iterating it while code holding the same lock
        // changes it.
        synchronized (buffer) {
            List<Object> actions = new ArrayList<>();
            for (MRGSMap request : buffer) actions.add(request.getFromPath("GET", "action"));
            return actions;
        }
    }

    /** The requests of the buffer's file, once it is written whole, or null. */
    private static List<MRGSMap> stored() {
        try {
            byte[] file = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendingBuffer.buf");
            // The key is the string that show_encript_string makes from ENCRIPT_BUFFER, as bytes
            // in the default charset.
            byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
            List<MRGSMap> stored = new ArrayList<>();
            // The decoded bytes unarchive to a list whose items are themselves archived maps, and
            // each one is unarchived in turn.
            for (Object item : (List<?>) MRGSArchive.unarchiveObjectWithData(MRGS.decode(file, key))) {
                stored.add((MRGSMap) MRGSArchive.unarchiveObjectWithData((byte[]) item));
            }
            return stored;
        } catch (Exception e) {
            // not written yet, or not whole
            return null;
        }
    }

    /**
     * Unlike the looper-driven waits, this one treats both null and Boolean.FALSE as not ready, so
     * a boolean check keeps polling every 20 ms, for up to 120 s, until it is true.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Builds a buffer entry with the action under GET, an empty POST, and the flags under
     * SENDING_PARAMS, the paths that queued() and the assertions read.
     */
    private static MRGSMap request(String action, MRGSMap sendingParams) {
        return new MRGSMap("GET", new MRGSMap("action", action))
                .addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", sendingParams);
    }
}
