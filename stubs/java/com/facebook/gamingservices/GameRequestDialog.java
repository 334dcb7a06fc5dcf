// Stand-in for the Facebook SDK's GameRequestDialog: keeps the request it shows; the player's answer comes from a test's own call (answer/cancel).
package com.facebook.gamingservices;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    private static GameRequestDialog shown;

    private FacebookCallback<Result> callback;
    private GameRequestContent content;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Unlike the SDK, which opens the request dialog, nothing is shown here: the content is only
     * kept, and this dialog becomes the one getShown returns.
     */
    public void show(GameRequestContent content) {
        this.content = content;
        synchronized (GameRequestDialog.class) {
            shown = this;
        }
    }

    /** The dialog shown last, or null. */
    public static synchronized GameRequestDialog getShown() {
        return shown;
    }

    public GameRequestContent getContent() {
        return content;
    }

    /** The player sends the request. */
    public void answer(String requestId, List<String> recipients) {
        if (callback != null) {
            callback.onSuccess(new Result(requestId, recipients));
        }
    }

    /** The player closes the dialog. */
    public void cancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
