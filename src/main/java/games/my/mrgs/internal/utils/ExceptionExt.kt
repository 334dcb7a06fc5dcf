package games.my.mrgs.internal.utils

import androidx.annotation.RestrictTo
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

@RestrictTo
fun Throwable.isTimeoutException(): Boolean {
    // Timeouts wrapped in cancellation exceptions still count, because the cause chain is
    // unwrapped first.
    return when (unwrapCancellationException()) {
        is TimeoutException, is ConnectException, is SocketTimeoutException -> true
        else -> false
    }
}

@RestrictTo
fun Throwable.unwrapCancellationException(): Throwable { // unwrap original cancellation exception if any
    var exception: Throwable? = this
    // Follows causes until a non-cancellation throwable or null; a null cause falls back to the
    // receiver.
    while (exception is CancellationException) {
        // a cancellation exception that is its own cause cannot be unwrapped
        if (exception == exception.cause) {
            return this
        }
        exception = exception.cause
    }
    if (exception is IOException) {
        // an I/O exception caused by a timeout is reported as that timeout
        if (exception.cause is TimeoutException) {
            return exception.cause!!
        }
    }
    return exception ?: this
}
