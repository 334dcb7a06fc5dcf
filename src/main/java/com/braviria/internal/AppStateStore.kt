/*
 * Turns HTTP responses into ServerResponse values or typed exceptions. For BRAVIRIA-mode requests,
 * handleResponse first parses the JSON body. It then saves the server timestamp and the local
 * response time through NetworkStats on the IO dispatcher. If the body carries an error code, it
 * throws a WrappedErrorException. Other modes go straight to status-code mapping.
 * toNetworkException converts transport failures into the SDK's exception types.
 */
package com.braviria.internal

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.statement.HttpResponse

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.withContext

internal class AppStateStore(val networkStatsProvider: NetworkStats) {

    /**
     * The mode is compared by reference. Any exception from parsing or saving, except
     * WrappedErrorException, is dropped, and the status code then decides the result.
     */
    internal suspend fun handleResponse(outgoing: ServerMessage, response: HttpResponse): ServerResponse =
        if (outgoing.type === RequestModes.BRAVIRIA) {
            try {
                val coppaResponse = JsonRequestHelper.fetchJsonResponse(ServerResponse(response))
                // A timestamp of zero or below counts as absent and is not stored.
                if (coppaResponse.timestamp > 0L) {
                    withContext(MainThreadUtils.ioDispatcher.value) {
                        networkStatsProvider.saveServerOffsetStamp(coppaResponse.timestamp)
                    }
                }
                // Whole seconds since the epoch, using integer division; for example, 5_999 ms
                // gives 5.
                val responseStamp = System.currentTimeMillis() / 1000
                withContext(MainThreadUtils.ioDispatcher.value) {
                    networkStatsProvider.saveLastServerResponseStamp(responseStamp)
                }
                val errorCode = coppaResponse.errorCode
                val errorMessage = coppaResponse.errorMessage
                // Int.MIN_VALUE means the body had no error code. Any other value becomes an
                // exception, even when the HTTP status is 2xx.
                if (errorCode != Int.MIN_VALUE) {
                    throw WrappedErrorException(errorCode, errorMessage, ErrorCause(errorMessage, errorCode))
                }
                // Reached only when the body reported no error, so a non-2xx status can still
                // throw here.
                response.toServerResponse()
            } catch (error: Exception) {
                // failures while reading the body fall back to the status code handling
                if (error is WrappedErrorException) throw error
                response.toServerResponse()
            }
        } else response.toServerResponse()

    companion object {
        // A 2xx status wraps the response. 400, 401, 403, 404 and 500 each get their own
        // exception. Other 4xx and 5xx codes carry the status description and code; for example,
        // 429 throws CodedMessageException and 503 throws CodedMessageFailure. Anything outside
        // 200..599 becomes UnknownException.
        private fun HttpResponse.toServerResponse() =
            when (val statusCode = status.value) {
                in 200..299 -> ServerResponse(this)
                400 -> throw BadRequestException()
                401 -> throw UnauthorizedException()
                403 -> throw ForbiddenException()
                404 -> throw NotFoundException()
                494, in 405..499 -> throw CodedMessageException(status.description, statusCode)
                500 -> throw InternalServerErrorException()
                in 501..599 -> throw CodedMessageFailure(status.description, statusCode)
                else -> throw UnknownException("Unknown http response code: $statusCode ")
            }

        // AdsRuntimeException passes through unchanged. The three timeout types become
        // NetworkTimeoutException, and an unknown host is wrapped in WrappedException. Anything
        // else becomes UnknownException, with unwrapCancellation applied to the cause.
        internal fun toNetworkException(error: Exception) =
            when (error) {
                is AdsRuntimeException -> error
                is HttpRequestTimeoutException,
                is ConnectTimeoutException,
                is SocketTimeoutException -> NetworkTimeoutException(error)
                is UnknownHostException -> WrappedException(error)
                else -> UnknownException(error.message, error.unwrapCancellation())
            }
    }
}
