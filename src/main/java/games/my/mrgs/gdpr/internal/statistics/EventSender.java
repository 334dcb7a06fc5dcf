/*
 * Sends one event as an HTTP POST to the GDPR endpoint on a background thread, then reports the
 * outcome through an optional callback on the UI thread. The event's get params become the query
 * string, its post params become request params, and its header params become request headers.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;

import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.net.HttpURLConnection;
import javax.net.ssl.HttpsURLConnection;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class EventSender {

    void sendEvent(@NonNull Event event, @Nullable Consumer<Boolean> completion) {
        ThreadUtils.invokeInBackground(() -> {
            boolean isEventSent = false;
            // With no reachable network the request is skipped but the callback still receives
            // false, so callers can store the event and retry later.
            if (MRGSDevice.getInstance().getReachability() > 0) {

                try {
                    MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                    String getParams = MRGS.formatForHTTP(event.getGetParams(), null);
                    String url = service.getHost().getGDPR() + "?" + getParams;

                    final MRGSRestClient client = new MRGSRestClient(url, HttpsURLConnection.getDefaultSSLSocketFactory(), HostProvider.getInstance());

                    for (Map.Entry<Object, Object> e : event.getPostParams().entrySet()) {
                        String key = (String) e.getKey();
                        client.AddParam(key, (String) e.getValue());
                    }
                    for (Map.Entry<Object, Object> e : event.getHeaderParams().entrySet()) {
                        String key = (String) e.getKey();
                        client.AddHeader(key, (String) e.getValue());
                    }

                    client.Execute(MRGSRestClient.RequestMethod.POST);

                    // Only a 200 response counts as sent; any other code, or any throwable caught
                    // below, leaves the result false.
                    isEventSent = client.getResponseCode() == HttpURLConnection.HTTP_OK;
                } catch (Throwable th) {
                    Log.e("MRGSGDPR.EventSender", "Could not send event, cause: " + th);
                }
            }
            // Reached on every path after the try/catch, so a non-null completion hears back once
            // per sendEvent call.
            onServerResponse(isEventSent, completion);
        });
    }

    private void onServerResponse(boolean isSent, @Nullable Consumer<Boolean> completion) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (completion != null) {
                completion.accept(isSent);
            }
        });
    }

}
