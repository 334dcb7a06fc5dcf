/*
 * Gets the app's own OpenUDID through MRGSDevice, then binds to MRGSOpenUDIDService and sends it a
 * Message with what 1 whose replyTo is a Messenger on the main looper. The reply bundle's "udid"
 * must equal the app's own value. await idles the main looper between polls, which is what lets
 * the reply handler run.
 */
package games.my.mrgs;

import static games.my.mrgs.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import games.my.mrgs.internal.identifier.MRGSOpenUDIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Another app of the same maker binds to the OpenUDID service and gets this app's OpenUDID. */
@RunWith(RobolectricTestRunner.class)
public class OpenUdidServiceTest {

    @Test
    public void openUdidServiceAnswersABind() throws Exception {
        CoreTestSupport.start();
        AtomicReference<String> own = new AtomicReference<>();
        MRGSDevice.getInstance().getOpenUDID(own::set);
        // Waiting here makes sure the app's OpenUDID exists before the service is asked, so both
        // answers can be compared.
        await(own::get);

        IBinder binder = Robolectric.setupService(MRGSOpenUDIDService.class).onBind(new Intent("games.my.mrgs.intent.action.OPEN_UDID"));
        AtomicReference<Bundle> reply = new AtomicReference<>();
        Message request = Message.obtain(null, 1);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply.set(msg.getData());
            }
        });
        new Messenger(binder).send(request);

        assertEquals(own.get(), await(reply::get).getString("udid"));
    }
}
