// Stand-in for the Facebook cloud-gaming AppToUserNotificationSender: keeps each request and answers as the Graph API would.
package com.facebook.gamingservices.cloudgaming;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppToUserNotificationSender {
    private static final List<JSONObject> scheduled = new ArrayList<>();

    /** The notifications asked for, in order (title, body, time_interval, payload, media size). */
    public static synchronized List<JSONObject> getScheduled() {
        return new ArrayList<>(scheduled);
    }

    public static void scheduleAppToUserNotification(String title, String body, Bitmap media, int timeInterval,
                                                     String payload, GraphRequest.Callback callback) throws FileNotFoundException {
        if (media == null) {
            throw new FileNotFoundException("no media");
        }
        JSONObject request = new JSONObject();
        try {
            request.put("title", title).put("body", body).put("time_interval", timeInterval)
                    .putOpt("payload", payload).put("media_width", media.getWidth()).put("media_height", media.getHeight());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        synchronized (AppToUserNotificationSender.class) {
            scheduled.add(request);
        }
        // No Graph request is sent: with no current token or an expired one the answer is error
        // 190, otherwise a random id, and either is delivered on the main thread.
        AccessToken token = AccessToken.getCurrentAccessToken();
        GraphResponse response;
        if (token == null || token.isExpired()) {
            response = new GraphResponse(null, null, new FacebookRequestError(190, "An active access token must be used"));
        } else {
            JSONObject result = new JSONObject();
            try {
                result.put("id", UUID.randomUUID().toString());
            } catch (JSONException ignored) {
            }
            response = new GraphResponse(result, null, null);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }
}
