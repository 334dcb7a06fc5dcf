package games.my.mrgs.support.internal.tinysocket

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY

import java.io.DataOutputStream
import java.security.SecureRandom

/**
 * One unfragmented client frame; writeTo masks the payload, as the protocol asks of a client.
 */
@RestrictTo(LIBRARY)
internal class WebSocketFrame(val opcode: Opcode, private val payload: ByteArray, private val length: Int = payload.size) {

    enum class Opcode(val code: Byte) {
        CONTINUATION(0x0),
        TEXT(0x1),
        BINARY(0x2),
        CONNECTION_CLOSE(0x8),
        PING(0x9),
        PONG(0xA)
    }

    fun writeTo(output: DataOutputStream) {
        output.writeByte(0x80 or opcode.code.toInt())
        when {
            length <= 125 -> output.writeByte(0x80 or length)
            length <= 0xFFFF -> {
                output.writeByte(0x80 or 126)
                output.writeShort(length)
            }
            else -> {
                output.writeByte(0x80 or 127)
                output.writeLong(length.toLong())
            }
        }
        val mask = ByteArray(4).also(random::nextBytes)
        output.write(mask)
        val masked = ByteArray(length) { i -> (payload[i].toInt() xor mask[i % 4].toInt()).toByte() }
        output.write(masked)
        output.flush()
    }

    override fun toString(): String {
        return "WebSocketFrame{opcode=$opcode, length=$length}"
    }

    companion object {
        private val random = SecureRandom()

        fun text(text: String) = WebSocketFrame(Opcode.TEXT, text.toByteArray(Charsets.UTF_8))

        fun ping(text: String) = WebSocketFrame(Opcode.PING, text.toByteArray(Charsets.UTF_8))

        fun pong(payload: ByteArray, length: Int) = WebSocketFrame(Opcode.PONG, payload, length)

        fun close(payload: ByteArray) = WebSocketFrame(Opcode.CONNECTION_CLOSE, payload)
    }
}
