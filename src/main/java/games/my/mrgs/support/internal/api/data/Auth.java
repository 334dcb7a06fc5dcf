package games.my.mrgs.support.internal.api.data;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

/**
 * The answer of the my_games_support_auth action: the session token that opens the widget and
 * asks for tickets, and the channel and socket address of the ticket subscription.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Auth {
    @NonNull
    private final String token;
    @NonNull
    private final String channel;
    @NonNull
    private final String socketUrl;

    public Auth(@NonNull JSONObject json) {
        token = json.optString("token");
        channel = json.optString("channel");
        socketUrl = json.optString("socket_url");
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public String getChannel() {
        return channel;
    }

    @NonNull
    public String getSocketUrl() {
        return socketUrl;
    }

    public boolean isValid() {
        return MRGSStringUtils.isNotEmpty(token);
    }
}
