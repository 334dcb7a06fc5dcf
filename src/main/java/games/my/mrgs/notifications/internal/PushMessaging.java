/*
 * Interface through which the notifications module talks to a push backend. The backend is set up
 * with a context, and the token is handed to the consumer instead of being returned.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.optional.Consumer;

/**
 * A push service backend: it is initialized once and hands the current token, or null, to the
 * consumer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PushMessaging {

    void initialize(@NonNull Context context);

    void getToken(@NonNull Consumer<PushTokenInfo> consumer);
}
