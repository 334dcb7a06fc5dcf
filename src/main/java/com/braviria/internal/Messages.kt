/*
 * Log message suppliers that are passed to LogCategory, which invokes them only when it writes a
 * line, so the text is built lazily. Fixed texts are singleton objects. Texts that need a value
 * are classes that capture the value at construction and format it when invoked. Several just
 * return the string they were given.
 */
package com.braviria.internal

import com.braviria.ads.AptError

/*
 * Log message suppliers.
 */

internal object AdErrorTag : () -> String {
    override fun invoke() = "Couldn't load advertising"
}

/**
 * The text is formatted only when invoked, so a message that is never written builds no string.
 */
internal class AdViewStartError(private val bidId: String) : () -> String {
    override fun invoke() = "Couldn't create ad start signal for $bidId"
}

internal object AdvertisingIdErrorMessage : () -> String {
    override fun invoke() = "Couldn't request AFID"
}

internal object AdvertisingInfoErrorMessage : () -> String {
    override fun invoke() = "Couldn't create odid provider"
}

/**
 * Gives the same text as ClassNotFoundMessage.
 */
internal class ClassMissingError(private val className: String) : () -> String {
    override fun invoke() = "Class $className is not found"
}

internal class ClassNotFoundMessage(private val className: String) : () -> String {
    override fun invoke() = "Class $className is not found"
}

internal object DirDeletionErrorMessage : () -> String {
    override fun invoke() = "Couldn't delete prefetch dir"
}

internal object ExecutorShutdownErrorMessage : () -> String {
    override fun invoke() = "Couldn't shut down the position poller"
}

/**
 * Returns the given text unchanged, as do NetworkLogMessage, OpenBackgroundErrorLog,
 * OpenUrlMessage and VideoLoadErrorMessage.
 */
internal class HtmlLoadFailedMessage(private val message: String) : () -> String {
    override fun invoke() = message
}

/**
 * The cause goes in through its toString, which for a Throwable gives its class name and its
 * message.
 */
internal class HuaweiCheckErrorMessage(private val cause: Throwable) : () -> String {
    override fun invoke() = "OAID is not available, cause: $cause"
}

/**
 * Unlike the object suppliers, this and the other no-argument classes for video actions create a
 * new instance on each use.
 */
internal class LoopErrorMessage : () -> String {
    override fun invoke() = "Couldn't change player loop"
}

/**
 * The queued message appears through ServerMessage's toString.
 */
internal class MessageAlreadyQueuedMessage(private val message: ServerMessage) : () -> String {
    override fun invoke() = "Message added to queue: $message"
}

internal class MuteVideoErrorMessage : () -> String {
    override fun invoke() = "Couldn't mute video"
}

internal class NetworkLogMessage(private val message: String) : () -> String {
    override fun invoke() = message
}

internal class NetworkTypeErrorMessage(private val cause: Exception) : () -> String {
    override fun invoke() = "Couldn't get network type, cause: $cause"
}

internal class OpenBackgroundErrorLog(private val message: String) : () -> String {
    override fun invoke() = message
}

internal class OpenUrlMessage(private val message: String) : () -> String {
    override fun invoke() = message
}

internal class PauseVideoErrorMessage : () -> String {
    override fun invoke() = "Couldn't pause video"
}

internal class PlayVideoErrorMessage : () -> String {
    override fun invoke() = "Couldn't play video"
}

internal object PlayerSetupErrorMessage : () -> String {
    override fun invoke() = "Couldn't set up MediaPlayer"
}

internal object PrefetchDirMissingMessage : () -> String {
    override fun invoke() = "Prefetch dir doesn't exist"
}

internal object ReadMessageErrorLog : () -> String {
    override fun invoke() = "Couldn't read message from cache"
}

internal object RefreshFailedMessage : () -> String {
    override fun invoke() = "Couldn't refresh configuration"
}

/**
 * Both the message and the error appear through their toString.
 */
internal class ReportFailureLog(private val message: ServerMessage, private val error: AptError) : () -> String {
    override fun invoke() = "Request failed: $message, error: $error"
}

internal object ResponseCacheErrorMessage : () -> String {
    override fun invoke() = "Couldn't cache response"
}

internal class ResponseCacheMessage(private val path: String) : () -> String {
    override fun invoke() = "Response cached to $path"
}

internal class ResumeVideoErrorMessage : () -> String {
    override fun invoke() = "Couldn't resume video"
}

internal object SessionReadErrorMessage : () -> String {
    override fun invoke() = "Couldn't read cached session"
}

/**
 * Example: an event whose toString is X is logged as "Track event: X".
 */
internal class TrackEventLog(private val event: AnalyticsEvent) : () -> String {
    override fun invoke() = "Track event: $event"
}

internal class UnmuteVideoErrorMessage : () -> String {
    override fun invoke() = "Couldn't unmute video"
}

internal class VideoLoadErrorMessage(private val message: String) : () -> String {
    override fun invoke() = message
}

/**
 * Only the error's message is shown, not its code.
 */
internal class ErrorLogMessage(private val error: AptError) : () -> String {
    override fun invoke() = "Playback failed: ${error.message}"
}
