package games.my.mrgs.support.internal;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MRGSSupportApi;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.api.SupportHost;
import games.my.mrgs.support.internal.api.data.Auth;
import games.my.mrgs.support.internal.tinysocket.SocketExpiredException;
import games.my.mrgs.support.internal.tinysocket.WebSocketClient;
import games.my.mrgs.support.internal.tinysocket.WebSocketFrame;
import games.my.mrgs.support.internal.tinysocket.WebSocketListener;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's unread ticket count: it opens a support session (my_games_support_auth), then
 * polls the count, or, when the remote config enables it, subscribes to the session's channel
 * over the centrifuge websocket and takes the count from its pushes. A socket that keeps failing
 * falls back to polling. All state changes run on the main thread; a session number drops answers
 * that belong to an earlier start.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class TicketManager implements WebSocketListener {
    private static final String TAG = "MRGSMyGamesSupport[Tickets]";
    static final long POLLING_INTERVAL = 60_000L;
    static final long RETRY_INTERVAL = 10_000L;
    static final int MAX_SOCKET_ATTEMPTS = 3;
    private static final int CONNECT_ID = 1;
    private static final int SUBSCRIBE_ID = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    @NonNull
    private final String appId;
    @NonNull
    private final SupportHost supportHost;
    @NonNull
    private final MRGSSupportApi api;
    @NonNull
    private final Provider<List<MRGSMap>> credentials;

    private volatile int unreadTickets = 0;
    private volatile boolean isCentrifugeEnabled = false;
    private volatile boolean canResetAttemptsOnSubscribe = false;

    // Main thread only.
    @Nullable
    private String userId;
    @Nullable
    private Auth auth;
    @Nullable
    private Disposable pending;
    @Nullable
    private Runnable scheduled;
    @Nullable
    private WebSocketClient socket;
    private int socketAttempts;
    private int session;

    TicketManager(@NonNull String appId, @NonNull SupportHost supportHost, @NonNull MRGSSupportApi api,
                  @NonNull Provider<List<MRGSMap>> credentials) {
        this.appId = appId;
        this.supportHost = supportHost;
        this.api = api;
        this.credentials = credentials;
    }

    int getUnreadTickets() {
        return unreadTickets;
    }

    void setCentrifugeEnabled(boolean enabled) {
        if (isCentrifugeEnabled == enabled) {
            return;
        }
        isCentrifugeEnabled = enabled;
        runOnHandler(() -> {
            if (auth != null) {
                cancelTransport();
                socketAttempts = 0;
                subscribe(session);
            }
        });
    }

    void setCanRestAttemptOnSubscribe(boolean canReset) {
        canResetAttemptsOnSubscribe = canReset;
    }

    /**
     * Starts watching the user's tickets, dropping whatever watch ran before.
     */
    void start(@NonNull String userId) {
        runOnHandler(() -> {
            MRGSLog.d(TAG + " start for user " + userId + " of " + appId);
            if (!userId.equals(this.userId)) {
                unreadTickets = 0;
            }
            stopInternal();
            this.userId = userId;
            socketAttempts = 0;
            authorize(session);
        });
    }

    void stop() {
        runOnHandler(this::stopInternal);
    }

    private void stopInternal() {
        session++;
        auth = null;
        cancelTransport();
    }

    private void cancelTransport() {
        if (pending != null) {
            pending.dispose();
            pending = null;
        }
        if (scheduled != null) {
            handler.removeCallbacks(scheduled);
            scheduled = null;
        }
        WebSocketClient client = socket;
        socket = null;
        if (client != null) {
            client.release();
        }
    }

    private void authorize(int s) {
        String user = userId;
        if (user == null) {
            return;
        }
        pending = api.auth(user, null, credentials.get(), new Callback<Auth>() {
            @Override
            public void onResponse(@NonNull Response<Auth> response) {
                runOnHandler(() -> {
                    if (s != session) return;
                    Auth data = response.getData();
                    if (data == null || !data.isValid()) {
                        MRGSLog.d(TAG + " session refused, retry later");
                        schedule(() -> authorize(s), RETRY_INTERVAL);
                        return;
                    }
                    auth = data;
                    subscribe(s);
                });
            }

            @Override
            public void onFailure(@NonNull IOException exception) {
                runOnHandler(() -> {
                    if (s != session) return;
                    MRGSLog.d(TAG + " session failed: " + exception.getMessage());
                    schedule(() -> authorize(s), RETRY_INTERVAL);
                });
            }
        });
    }

    private void subscribe(int s) {
        if (isCentrifugeEnabled && socketAttempts < MAX_SOCKET_ATTEMPTS) {
            connectSocket();
        } else {
            poll(s, true);
        }
    }

    private void poll(int s, boolean repeat) {
        Auth current = auth;
        if (current == null) {
            return;
        }
        pending = api.unreadTickets(current, new Callback<Integer>() {
            @Override
            public void onResponse(@NonNull Response<Integer> response) {
                runOnHandler(() -> {
                    if (s != session) return;
                    Integer count = response.getData();
                    if (count != null) {
                        unreadTickets = count;
                    }
                    if (repeat) {
                        schedule(() -> poll(s, true), POLLING_INTERVAL);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull IOException exception) {
                runOnHandler(() -> {
                    if (s != session) return;
                    MRGSLog.d(TAG + " unread tickets failed: " + exception.getMessage());
                    // The session may have expired: a new one is asked for.
                    if (repeat) {
                        schedule(() -> authorize(s), RETRY_INTERVAL);
                    }
                });
            }
        });
    }

    private void connectSocket() {
        Auth current = auth;
        if (current == null) {
            return;
        }
        socketAttempts++;
        String url = MRGSStringUtils.isNotEmpty(current.getSocketUrl()) ? current.getSocketUrl() : supportHost.getSocketUrl();
        try {
            WebSocketClient client = new WebSocketClient(URI.create(url), new WebSocketClient.Builder());
            socket = client;
            client.connect(this);
        } catch (Throwable e) {
            MRGSLog.error(TAG + " couldn't open socket " + url, e);
            socket = null;
            int s = session;
            schedule(() -> subscribe(s), RETRY_INTERVAL);
        }
    }

    @Override
    public void onConnected(@NonNull WebSocketClient client) {
        runOnHandler(() -> {
            Auth current = auth;
            if (client != socket || current == null) return;
            send(client, message(CONNECT_ID, "connect", "token", current.getToken()));
        });
    }

    @Override
    public void onDataReceived(@NonNull WebSocketClient client, @NonNull byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        runOnHandler(() -> {
            if (client != socket) return;
            // Centrifuge may put several replies in one frame, one a line.
            for (String line : text.split("\n")) {
                if (line.trim().isEmpty()) continue;
                try {
                    onReply(client, new JSONObject(line));
                } catch (JSONException e) {
                    MRGSLog.error(TAG + " bad socket message: " + line, e);
                }
            }
        });
    }

    private void onReply(@NonNull WebSocketClient client, @NonNull JSONObject reply) {
        Auth current = auth;
        if (current == null) return;
        if (reply.length() == 0) {
            // The server's ping: answered with an empty reply.
            send(client, new JSONObject());
            return;
        }
        if (reply.has("error")) {
            MRGSLog.d(TAG + " socket refused: " + reply.opt("error"));
            client.disconnect(new IOException(String.valueOf(reply.opt("error"))));
            return;
        }
        int id = reply.optInt("id");
        if (id == CONNECT_ID) {
            send(client, message(SUBSCRIBE_ID, "subscribe", "channel", current.getChannel()));
        } else if (id == SUBSCRIBE_ID) {
            MRGSLog.d(TAG + " subscribed to " + current.getChannel());
            if (canResetAttemptsOnSubscribe) {
                socketAttempts = 0;
            }
            // The count as it stands now; pushes bring the changes.
            poll(session, false);
        } else {
            JSONObject push = reply.optJSONObject("push");
            JSONObject pub = push != null ? push.optJSONObject("pub") : null;
            JSONObject data = pub != null ? pub.optJSONObject("data") : null;
            if (data != null && data.has("unread")) {
                unreadTickets = data.optInt("unread", unreadTickets);
            }
        }
    }

    @Override
    public void onDisconnected(@NonNull WebSocketClient client, @Nullable Throwable cause) {
        runOnHandler(() -> {
            if (client != socket) return;
            socket = null;
            client.release();
            MRGSLog.d(TAG + " socket closed: " + cause);
            int s = session;
            if (cause instanceof SocketExpiredException) {
                auth = null;
                authorize(s);
            } else {
                schedule(() -> subscribe(s), socketAttempts < MAX_SOCKET_ATTEMPTS ? RETRY_INTERVAL : 0L);
            }
        });
    }

    private void send(@NonNull WebSocketClient client, @NonNull JSONObject message) {
        client.send(WebSocketFrame.Companion.text(message.toString()));
    }

    @NonNull
    private static JSONObject message(int id, @NonNull String method, @NonNull String key, @NonNull String value) {
        try {
            return new JSONObject().put("id", id).put(method, new JSONObject().put(key, value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void schedule(@NonNull Runnable task, long delay) {
        if (scheduled != null) {
            handler.removeCallbacks(scheduled);
        }
        scheduled = () -> {
            scheduled = null;
            task.run();
        };
        handler.postDelayed(scheduled, delay);
    }

    private void runOnHandler(@NonNull Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
