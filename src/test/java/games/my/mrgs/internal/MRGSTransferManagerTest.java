package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.utils.MRGSFileManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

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
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(context);
        MRGService.getInstance().setHost("localhost:" + port);
        MRGService.service(context, MRGServiceParams.init("123", "secret", MRGSPlatform.ANDROID));

        MRGSTransferManager.addToSendingBuffer(request("kept", new MRGSMap("advertisingid", 3)));
        MRGSTransferManager.addToSendingBuffer(request("notStored", new MRGSMap("NOT_STORE", true)));
        MRGSTransferManager.addToSendingBuffer(request("once", new MRGSMap("SEND_NOW", true).addObject("DONT_RESEND", true)));
        Thread.sleep(1000);
        MRGSTransferManager.onPause();
        Thread.sleep(1500);

        byte[] file = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendingBuffer.buf");
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
        List<MRGSMap> stored = new ArrayList<>();
        for (Object item : (List<?>) MRGSArchive.unarchiveObjectWithData(MRGS.decode(file, key))) {
            stored.add((MRGSMap) MRGSArchive.unarchiveObjectWithData((byte[]) item));
        }
        assertEquals(1, stored.size());
        assertEquals("kept", stored.get(0).getFromPath("GET", "action"));
        assertEquals(3, stored.get(0).getFromPath("SENDING_PARAMS", "advertisingid"));
    }

    private static MRGSMap request(String action, MRGSMap sendingParams) {
        return new MRGSMap("GET", new MRGSMap("action", action))
                .addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", sendingParams);
    }
}
