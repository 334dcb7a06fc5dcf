/*
 * Defines the SDK's error classes, all rooted in AptError through three open bases, so catching
 * AptError covers them all. Each concrete class fixes its own code and message. HTTP-status
 * classes reuse the status number, while client-side failures use small negative codes.
 */
package com.braviria.internal

import com.braviria.ads.AptError

/**
 * The SDK's error tree. Codes: 1 validation, 2 not initialized, 19 ads, 10007-10024 ad and
 * player errors, 20010-20011 device errors, -1 unknown; HTTP errors carry their status code.
 */
internal open class BraviriaException(code: Int, message: String?, cause: Throwable?) : AdsRuntimeException(code, message, cause) {
    /**
     * This constructor takes the message first and the code second.
     */
    constructor(message: String, code: Int) : this(code, message, null)
}

internal open class AdException(code: Int, message: String?, cause: Throwable?) : AptError(code, message, cause)

internal open class ApiException(code: Int, message: String?, cause: Throwable?) : AptError(code, message, cause)

internal open class AdsRuntimeException(code: Int, message: String?, cause: Throwable?) : AptError(code, message, cause)

/** A server-side error code, carried as the cause of the error that reports it. */
internal class ErrorCause(message: String, val code: Int) : Exception(message)

internal class AdLoadError private constructor(code: Int, message: String?, cause: Throwable?) : AdException(code, message, cause) {
    /**
     * The no-argument form reports code 2 with the same message that sdkKoin throws; the
     * two-argument form uses code 10010 and a default text when message is null.
     */
    constructor() : this(2, "Braviria SDK is not initialized.", null)
    constructor(message: String?, cause: Throwable?) : this(10010, message ?: "Couldn't load advertising.", cause)
}

/**
 * Code 20011, in the device-error range, for a missing WebView.
 */
internal class AdError : AdException(20011, "WebView is not available.", null)

internal class AdAlreadyShowingError : AdException(10018, "Advertising is already showing.", null)

internal class AdAlreadyShownError : AdException(10019, "Advertising was already shown.", null)

internal class AdInvalidStateError : AdException(10020, "Advertising is in an invalid state.", null)

internal class AdNotLoadedError : AdException(10021, "Advertising is not loaded.", null)

/**
 * The message embeds what and extra, named after the arguments of MediaPlayer's error callback.
 */
internal class PlaybackError(what: Int, extra: Int) : AdException(10022, "MediaPlayer error what=$what extra=$extra", null)

/**
 * The session id goes into the message, and the original failure is kept as the cause.
 */
internal class AdCacheErrorEvent(sessionId: String, cause: Throwable) :
    AdException(10023, "Couldn't cache advertising: $sessionId", cause)

internal class AdResponseSessionErrorEvent : AdException(10024, "Advertising was started but not finished.", null)

internal class MuteVideoException(cause: Exception) : AdException(10014, "Couldn't mute video", cause)

internal class SetVolumeException(cause: Exception) : AdException(10016, "Couldn't set volume", cause)

/**
 * The fixed HTTP status errors use their status as the code.
 */
internal class BadRequestException : BraviriaException(400, "Bad request", null)

internal class UnauthorizedException : BraviriaException(401, "Unauthorized", null)

internal class ForbiddenException : BraviriaException(403, "Forbidden", null)

internal class NotFoundException : BraviriaException(404, "Not found", null)

internal class InternalServerErrorException : BraviriaException(500, "Internal server error", null)

/**
 * A network timeout maps to 408 and keeps the underlying exception as its cause, while
 * TimeoutAppException uses -3.
 */
internal class NetworkTimeoutException(cause: Throwable) : BraviriaException(408, "Network timeout", cause)

/**
 * Negative codes mark failures without an HTTP status: -2 connection, -3 timeout, -4 parse.
 */
internal class ConnectionException(cause: Throwable?) : BraviriaException(-2, "Connection error", cause)

internal class TimeoutAppException(cause: Throwable?) : BraviriaException(-3, "Timeout", cause)

/**
 * Carries whatever status code and message the caller supplies.
 */
internal class ServerException(code: Int, message: String?) : BraviriaException(code, message, null)

/**
 * Fixed at 429, but keeps the caller's message.
 */
internal class RateLimitException(message: String?) : BraviriaException(429, message, null)

internal class ParseException(cause: Throwable?) : BraviriaException(-4, "Couldn't parse response", cause)
