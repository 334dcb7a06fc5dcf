package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Host of the support widget and its ticket service, from MRGSMyGamesSupportParams.host ("host",
 * "host:port" or a full https address); without one, the default widget host.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class SupportHost {
    private static final String DEFAULT_HOST = "support.my.games";

    @NonNull
    private final String supportHost;

    public SupportHost(@Nullable String host) {
        String value = MRGSStringUtils.isNotEmpty(host) ? host.trim() : DEFAULT_HOST;
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        if (!value.endsWith("/")) {
            value += "/";
        }
        supportHost = value;
    }

    /**
     * The base address, with scheme and a trailing slash.
     */
    @NonNull
    public String getSupportHost() {
        return supportHost;
    }

    /**
     * The widget page for a path such as "/" or "/ticket/list/".
     */
    @NonNull
    public String getWidgetUrl(@NonNull String path) {
        return supportHost + "widget" + (path.startsWith("/") ? path : "/" + path);
    }

    @NonNull
    public String getUnreadTicketsUrl() {
        return supportHost + "api/tickets/unread/";
    }

    /**
     * The ticket subscription's socket when the auth answer names none.
     */
    @NonNull
    public String getSocketUrl() {
        return supportHost.replaceFirst("^http", "ws") + "connection/websocket";
    }
}
