package games.my.mrgs.notifications.internal.exceptions

import androidx.annotation.RestrictTo

/**
 * Notification invalid time exception
 */
@RestrictTo
class NotificationInvalidTimeException(message: String) : Exception(message)
