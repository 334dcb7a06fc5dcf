/*
 * Keeps one WebSocket connection to a fixed URI by turning connect, reconnect, send, ping and
 * disconnect into messages on a dedicated HandlerThread, whose handler calls onEvent.
 * establishConnection does the handshake, sets a read timeout and starts a reader thread that
 * loops in readMessages: it answers pings, turns close frames into exceptions and passes data
 * payloads to the listener. Any reader failure, including a read timeout, ends in disconnect,
 * which either releases the socket at once or queues a close frame. An AtomicReference state gates
 * the transitions, and lastHeartbeat, written by both reads and writes, decides when a ping is
 * due. connect must be called first so that the listener is set, and release stops the handler
 * thread for good.
 */
package games.my.mrgs.support.internal.tinysocket

import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

import games.my.mrgs.MRGSLog
import games.my.mrgs.support.internal.tinysocket.WebSocketClient.State.CONNECTING
import games.my.mrgs.support.internal.tinysocket.WebSocketClient.State.DISCONNECTED
import games.my.mrgs.support.internal.tinysocket.WebSocketClient.State.RECONNECTING
import games.my.mrgs.support.internal.tinysocket.WebSocketFrame.Opcode.CONNECTION_CLOSE
import games.my.mrgs.support.internal.utils.obtainAsyncMessage
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

import kotlin.concurrent.thread
import kotlin.experimental.and

/**
 * The HandlerThread starts in the constructor and keeps running until release is called.
 */
@RestrictTo(LIBRARY)
internal class WebSocketClient(private val url:URI, builder: Builder = Builder()) {

    /**
     * connect moves to CONNECTING only from DISCONNECTED, and reconnect moves to RECONNECTING only
     * from CONNECTED. CONNECTED is set once the reader thread has started, and DISCONNECTED is set
     * by disconnect or by a failed attempt.
     */
    enum class State {
        CONNECTING,
        RECONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * The timings are in milliseconds. Because they are read-only vals, every client gets these
     * same values, so the positive-value checks in init and onEvent always see the defaults.
     */
    class Builder {
        val socketReadTimeout = 1000 * 30L // 30sec
        val pingInterval = 1000 * 20L // 20sec
        val reconnectDelay = 1000 * 5L // 5sec
    }

    private val socketReadTimeout = builder.socketReadTimeout
    private val pingInterval = builder.pingInterval
    private val reconnectDelay = builder.reconnectDelay

    /**
     * Shared by the looper thread, the reader thread and callers; compareAndSet in connect and
     * disconnect lets only one caller win each transition.
     */
    private val state = AtomicReference(DISCONNECTED)
    /**
     * Started here, because the looper must exist before the handler on the next line is built
     * from it.
     */
    private val eventLooperThread = HandlerThread("MRGSMyGamesSupport[WSS]").apply(HandlerThread::start)
    /**
     * Every queued message runs onEvent on this one thread, so writes to outputStream never
     * overlap.
     */
    private val eventLooper = EventLooper(eventLooperThread.looper, ::onEvent)

    /**
     * Volatile because onEvent's send-error path reads it without the lock while
     * establishConnection replaces it.
     */
    @Volatile
    private var socket: Socket? = null
    /**
     * Written only in onEvent on the looper thread, and closed before the socket in
     * releaseSocketAndThreads.
     */
    private var outputStream: DataOutputStream? = null
    /**
     * The reader of the current socket; it is cleared and interrupted when that socket is
     * released.
     */
    private var readThread: Thread? = null
    /**
     * Set by connect before any CONNECT is queued and kept after disconnect, so each connect call
     * replaces it.
     */
    private var listener: WebSocketListener? = null
    /**
     * Elapsed-realtime milliseconds of the last frame header read, frame written or connection
     * made.
     */
    @Volatile
    private var lastHeartbeat: Long = 0L

    /**
     * With the defaults, 30000 - 20000 = 10000 passes, so a ping sent after pingInterval of
     * silence leaves at least 10 seconds for server traffic before soTimeout fires in the reader.
     * A non-positive timeout or interval skips the check.
     */
    init {
        check(socketReadTimeout <= 0 || pingInterval <=0 || (socketReadTimeout - pingInterval >= 10000L)) {
            "socketReadTimeout should be higher than pingInterval at least 10000"
        }
    }

    /**
     * disconnect clears the queue before it queues any close frame, and the quit runnable is
     * posted after that with a 2000 ms delay, so the close frame is handled before quitSafely
     * stops the looper.
     */
    @Synchronized
    fun release() {
        disconnect()
        if (eventLooperThread.isAlive) {
            eventLooper.postDelayed({
                if (eventLooperThread.isAlive) {
                    eventLooperThread.quitSafely()
                }
            }, 2000L)
        }
    }

    /**
     * Only queues the frame; the write happens later in onEvent, which handles any write error
     * itself instead of reporting it to the caller.
     */
    fun send(frame: WebSocketFrame) {
        send(SEND_MESSAGE, frame)
    }

    /**
     * A failure while queuing is logged and dropped, and the frame is then never sent.
     */
    private fun send(what: Int, frame: WebSocketFrame) {
        try {
            eventLooper.sendMessage(eventLooper.obtainAsyncMessage(what, frame))
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] sedFrame failed, cause: ${e.message}", e)
        }
    }

    /**
     * Has effect only from DISCONNECTED, yet the listener is replaced even when the call is
     * ignored.
     */
    fun connect(listener: WebSocketListener) {
        this.listener = listener
        if (state.compareAndSet(DISCONNECTED, CONNECTING)) {
            eventLooper.sendMessage(eventLooper.obtainAsyncMessage(CONNECT))
        }
    }

    /**
     * Proceeds only from CONNECTED, so calls made during an attempt are ignored. Clearing the
     * queue drops pending sends and pings, and the RECONNECT event that fires after delay ms runs
     * establishConnection.
     */
    @Synchronized
    fun reconnect(delay: Long) {
        when (state.get()) {
            CONNECTING, RECONNECTING, DISCONNECTED -> return
            else -> {
            }
        }
        MRGSLog.d("MRGSMyGamesSupport[WSS] reconnect called")
        try {
            state.set(RECONNECTING)
            eventLooper.removeCallbacksAndMessages(null)
            eventLooper.sendMessageDelayed(eventLooper.obtainAsyncMessage(RECONNECT), delay)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] reconnect failed, cause: ${e.message}", e)
        }
    }

    /**
     * Runs on the looper thread and shares the lock with disconnect, reconnect and release, so
     * those calls wait until the attempt ends.
     */
    @Synchronized
    private fun establishConnection() {
        MRGSLog.d("MRGSMyGamesSupport[WSS] connecting to $url")
        // Closing the previous socket makes the old reader's blocking read fail, and the interrupt
        // stops it between frames.
        releaseSocketAndThreads(socket)

        // It's socket connection try
        var socket: Socket
        try {
            // Once soTimeout is set, a read that gets no data for socketReadTimeout ms throws in
            // the reader and ends the connection.
            socket = WebSocketUtils.handshake(url).apply {
                soTimeout = socketReadTimeout.toInt()
            }
            this.socket = socket
            this.outputStream = DataOutputStream(socket.getOutputStream().buffered())
        } catch (e: Throwable) {
            // The state goes back to DISCONNECTED so a later connect can try again, and the
            // listener hears of the failure on the looper thread.
            MRGSLog.error("MRGSMyGamesSupport[WSS] Couldn't create socket, cause: ${e.message}", e)
            state.set(DISCONNECTED)
            MRGSStreamUtils.closeSilently(this.socket)
            listener?.onDisconnected(this, e)
            return
        }
        // The new connection counts as activity for the ping check in onEvent.
        lastHeartbeat = SystemClock.elapsedRealtime()

        // It's socket connection read thread
        var t: Thread
        try {
            // The thread captures the local socket rather than the field, so it keeps reading its
            // own socket even after the field is replaced.
            t = thread {
                try {
                    // Normally, this thread never ends
                    socket.getInputStream().use { input ->
                        readMessages(input)
                    }
                } catch (e: Throwable) {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] socket reader thread error: $e")
                    // If the state is already DISCONNECTED, as after a local disconnect, this call
                    // returns at once.
                    disconnect(e)
                } finally {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] socket reader thread quit")
                }
            }
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] Couldn't create socket thread reader, cause: ${e.message}", e)
            state.set(DISCONNECTED)
            MRGSStreamUtils.closeSilently(socket)
            listener?.onDisconnected(this, e)
            return
        }
        readThread = t
        // CONNECTED is set only after the reader exists, and reconnect acts only from this state.
        state.set(State.CONNECTED)

        // If we're here, the connection is established, so notify the listener
        MRGSThreadUtil.invokeInBackground {
            try {
                listener?.onConnected(this)
            } catch (e: Throwable) {
                MRGSLog.error("MRGSMyGamesSupport[WSS] listener#onConnected thrown exception: ${e.message}", e)
            }
        }
    }

    /**
     * Works in two passes. The first handles events that carry no frame and pings that are not yet
     * due; the second writes the frame carried by the message.
     */
    internal fun onEvent(msg: Message) {
        var frame = msg.obj as? WebSocketFrame

        when (msg.what) {
            CONNECT, RECONNECT -> {
                // Drops any further queued connect or reconnect, so each event makes exactly one
                // attempt.
                eventLooper.removeMessages(CONNECT)
                eventLooper.removeMessages(RECONNECT)
                establishConnection()
                return
            }
            // Example: with pingInterval 20000 and the last activity 12000 ms ago, the ping is
            // rescheduled 8000 ms ahead and nothing is sent; after 20000 ms or more, it falls
            // through and is sent.
            PING -> {
                if (pingInterval > 0) {
                    val now = SystemClock.elapsedRealtime()
                    val lastHeartbeat = now - lastHeartbeat
                    if (lastHeartbeat < pingInterval) {
                        schedulePing(pingInterval - lastHeartbeat)
                        return
                    }
                }
            }
        }

        // Only SEND_MESSAGE, PING and DISCONNECT get past here; a message without a frame is
        // logged and dropped.
        if (frame == null) {
            MRGSLog.error("MRGSMyGamesSupport[WSS]#onEvent couldn't find frame for event: ${msg.what}")
            return
        }

        when (msg.what) {
            SEND_MESSAGE, PING -> {
                try {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] outgoing message: $frame")
                    frame.writeTo(outputStream!!)
                    // Each write restarts the ping countdown, and a close frame schedules no
                    // further ping.
                    lastHeartbeat = SystemClock.elapsedRealtime()
                    if (pingInterval > 0 && frame.opcode != CONNECTION_CLOSE) {
                        schedulePing(pingInterval)
                    }
                } catch (e: IOException) {
                    MRGSLog.error("MRGSMyGamesSupport[WSS] failed to send websocket message, cause: ${e.message}", e)
                    // A dead socket ends the session. A socket that is still connected is retried
                    // through reconnect after reconnectDelay ms, though reconnect acts only from
                    // CONNECTED.
                    val socket = socket
                    if (socket == null || socket.isClosed || !socket.isConnected) {
                        disconnect(e)
                    } else {
                        reconnect(reconnectDelay)
                    }
                }
            }
            // Only disconnect queues this, after it has set DISCONNECTED. The socket is released
            // and the listener notified whether or not the close frame was written, and the
            // listener gets the write error or null.
            DISCONNECT -> {
                var sendError: Throwable? = null
                try {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] outgoing message: $frame")
                    frame.writeTo(outputStream!!)
                } catch (e: IOException) {
                    sendError = e
                    MRGSLog.error("MRGSMyGamesSupport[WSS] failed to send websocket message, cause: ${e.message}", e)
                } finally {
                    releaseSocketAndThreads(socket)
                    listener?.onDisconnected(this, sendError)
                }
            }
            else -> {
                MRGSLog.warning("MRGSMyGamesSupport[WSS]#onEvent unknown event: ${msg.what}")
            }
        }
    }

    /**
     * Keeps at most one pending ping, so each write pushes the next ping pingInterval ms later.
     */
    private fun schedulePing(delay: Long) {
        val frame = WebSocketFrame.ping("ping")
        val msg = eventLooper.obtainAsyncMessage(PING, frame)
        eventLooper.removeMessages(PING)
        eventLooper.sendMessageDelayed(msg, delay)
    }

    /**
     * Runs on the reader thread and returns normally only when interrupted; every other exit is an
     * exception, which the thread turns into disconnect. Each frame is a two-byte header, an
     * optional extended length and then the payload.
     */
    internal fun readMessages(stream: InputStream) {
        // Reused for the header, for the length fields and for control payloads of up to 8 bytes.
        var buff = ByteArray(8)

        while (true) {
            // Checked only between frames; a read that is blocked ends instead when the socket
            // closes or soTimeout fires.
            if (Thread.interrupted()) {
                break
            }

            // Reading data
            if (WebSocketUtils.readNBytes(stream, buff, 0, 2) < 2) {
                throw EOFException()
            }

            // Update last heartbeat time
            lastHeartbeat = SystemClock.elapsedRealtime()

            // Message payload might contain control codes
            val fin = (buff[0].toInt() and 0x40) != 0
            val rsv2 = (buff[0].toInt() and 0x20) != 0
            val rsv3 = (buff[0].toInt() and 0x10) != 0
            // The low four bits of the first byte give the opcode.
            val opcodeCode = buff[0].and(0xf).toByte()

            // The high bit of the second byte must not be set
            val hasPayload = buff[1].and(0x7f.inv().toByte()).toInt() != 0

            // Client currently doesn't support continuation messages,
            // so it must has strict `fin` and payload flags
            if (hasPayload || fin || rsv2 || rsv3) {
                // Example: a first byte with 0x40 set, or a second byte of 0x85, ends the
                // connection here before any payload is read.
                throw IrrecoverableException("Corrupt data received from server")
            }

            // The seven low bits give the length, where 126 and 127 mark a longer length field
            // that is read below.
            var payloadLength = buff[1].and(0x80.inv().toByte()).toInt()
            MRGSLog.d("MRGSMyGamesSupport[WSS] received control code: $opcodeCode")

            // Connection close code is in the first two bytes of the payload,
            // the rest of the payload is an optional reason used for the exception message only
            var payload = WebSocketUtils.EMPTY_PAYLOAD
            var closeCode = 0
            // Opcodes at or above the close opcode count as control frames.
            if (opcodeCode >= CONNECTION_CLOSE.code) {
                // Checking, the control frame size must not exceed 125 bytes by protocol specs
                if (payloadLength > 125 || payloadLength < 0) {
                    throw IOException("Control frame exceeds allowed size")
                }

                // We're gonna process ping messages ourselves, so not all of them
                // should go to normal data stream
                if (opcodeCode == WebSocketFrame.Opcode.PING.code) {
                    // Payloads of up to 8 bytes reuse buff, so the length is passed to pong
                    // separately. The pong is queued like any other send, and the listener is not
                    // called.
                    val array = if (payloadLength <= buff.size) buff else ByteArray(payloadLength)
                    if (WebSocketUtils.readNBytes(stream, array, 0, payloadLength) < payloadLength) {
                        throw EOFException("Couldn't read payload for ping message")
                    }
                    send(WebSocketFrame.pong(array, payloadLength))
                    continue
                }

                // Processing close message. If any given, payload includes
                // close code and reason message
                if (opcodeCode == CONNECTION_CLOSE.code) {
                    // Example: a 7-byte close payload gives a two-byte code and then 5 reason
                    // bytes read into buff.
                    if (payloadLength >= 2) {
                        closeCode = WebSocketUtils.readUnsignedShort(stream, buff)
                        payloadLength -= 2
                    }
                    if (payloadLength> 0) {
                        val array = if (payloadLength <= buff.size) buff else ByteArray(payloadLength)
                        if (WebSocketUtils.readNBytes(stream, array, 0, payloadLength) < payloadLength) {
                            throw SocketClosedException("Couldn't read payload for close message")
                        }
                        payload = array
                    }
                    // Code 3005 becomes SocketExpiredException; any other code, or no code
                    // (reported as 0), becomes SocketClosedException.
                    val message = "Sever closed connection: [$closeCode] - ${String(payload)}"

                    // Session expired
                    if (closeCode == 3005) {
                        throw SocketExpiredException(message)
                    }
                    throw SocketClosedException(message)
                }
            }

            // Extended payload length
            if (payloadLength == 126) {
                // Only data frames can get here with 126 or 127, since control lengths above 125
                // were already rejected.
                payloadLength = WebSocketUtils.readUnsignedShort(stream, buff)
            } else if (payloadLength == 127) {
                payloadLength = WebSocketUtils.readInteger(stream, buff)
            }

            // Should avoid processing ping/pong messages
            if (opcodeCode >= CONNECTION_CLOSE.code) {
                // We have to read them still to avoid data stream invalidation
                WebSocketUtils.skipNBytes(stream, payloadLength)
                // Control frames other than ping and close, such as pong, end here after their
                // payload is skipped.
                continue
            }

            MRGSLog.d("MRGSMyGamesSupport[WSS] Received new data from websocket")

            // Reading payload itself and triggering listener for received data
            payload = ByteArray(payloadLength)
            // Data frames of every opcode below close reach the listener as raw bytes, delivered
            // on this thread.
            if (WebSocketUtils.readNBytes(stream, payload, 0, payload.size) < payload.size) {
                throw EOFException("Couldn't read message")
            }
            // Handed over on this thread, so frames reach the listener in the order they came.
            try {
                listener?.onDataReceived(this, payload)
            } catch (e: Throwable) {
                MRGSLog.error("MRGSMyGamesSupport[WSS] listener#onDataReceived thrown exception: ${e.message}", e)
            }
        }
    }

    /**
     * The compare-and-set loop lets only one caller move to DISCONNECTED, and clearing the queue
     * drops pending sends, pings and reconnects. With an unusable socket, the release and the
     * listener call run on the calling thread; otherwise the looper writes the close frame,
     * releases the socket and notifies the listener.
     */
    @Synchronized
    fun disconnect(cause: Throwable? = null) {
        do {
            val currentState = state.get()
            if (currentState == DISCONNECTED) {
                return
            }
        } while (!state.compareAndSet(currentState, DISCONNECTED))

        eventLooper.removeCallbacksAndMessages(null)

        val socket = socket
        if (socket == null || socket.isClosed || !socket.isConnected) {
            releaseSocketAndThreads(socket)
            listener?.onDisconnected(this, cause)
        } else {
            // A fixed close payload, written before the socket is released.
            val data = byteArrayOf(0x03, 0xe9.toByte(), 0x62, 0x79, 0x65)
            send(DISCONNECT, WebSocketFrame.close(data))
        }
    }

    /**
     * Closes the output stream before the socket, then interrupts the reader if it is alive. It
     * leaves both the socket field and the state unchanged.
     */
    private fun releaseSocketAndThreads(socket: Socket?) {
        MRGSStreamUtils.closeSilently(outputStream)

        MRGSStreamUtils.closeSilently(socket)

        readThread?.also { t ->
            readThread = null

            // Because also is inline, this return leaves releaseSocketAndThreads itself; nothing
            // else follows.
            if (t.isInterrupted || !t.isAlive) {
                return
            }
            try {
                t.interrupt()
            } catch (e: Exception) {
                MRGSLog.error("MRGSMyGamesSupport[WSS] Couldn't stop socket read thread, cause: ${e.message}", e)
            }
        }
    }

    /**
     * The what codes of handler messages: SEND_MESSAGE, PING and DISCONNECT carry a WebSocketFrame
     * in obj, while CONNECT and RECONNECT carry nothing.
     */
    companion object {

        private const val CONNECT = 1
        private const val RECONNECT = 2
        private const val SEND_MESSAGE = 3
        private const val PING = 4
        private const val DISCONNECT = 5
    }
}
