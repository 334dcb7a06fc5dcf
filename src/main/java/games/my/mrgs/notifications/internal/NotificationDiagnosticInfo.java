/*
 * Abstract DiagnosticInfo for the notifications module; the notifications code reports two events
 * through it, and subclasses decide what to record.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Diagnostic of the notifications module: told when the center is initialized and when the push
 * token goes to the server.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class NotificationDiagnosticInfo extends DiagnosticInfo {

    public abstract void initialized();

    public abstract void sendPushTokenToServer();
}
