/*
 * Accepts one connection on a daemon thread and reads header lines up to the blank line. It
 * answers the upgrade with an accept value derived from the client's key, then runs the script on
 * that thread with a Session for framing. Session reads frames by hand, unmasking client payloads
 * and skipping everything but text and close, and writes unmasked text frames. runCatching ends
 * the thread quietly on any error, including accept failing once close() shuts the socket.
 */
package ai.sysalia.windows.soniox

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

/**
 * A one-connection RFC 6455 server on 127.0.0.1 for tests: it answers the upgrade, then hands
 * the session to [script], which reads the client's (masked) frames and sends text frames.
 */
class MiniWebSocketServer(private val script: (Session) -> Unit) : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port; the backlog is 1 and the address is loopback only.
     */
    private val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * Built from the bound port, so it is valid only while the socket is open.
     */
    val url: String get() = "ws://127.0.0.1:${socket.localPort}/transcribe-websocket"

    init {
        thread(isDaemon = true, name = "mini-ws") {
            runCatching {
                socket.accept().use { conn ->
                    val input = DataInputStream(conn.getInputStream())
                    // Headers end at the first empty line; the request line is read along with
                    // them.
                    val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
                    // first throws if the key header is missing, which runCatching turns into a
                    // silent end of the handshake.
                    val key = headers.first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }
                        .substringAfter(':').trim()
                    // RFC 6455: the accept value is the base64 SHA-1 of the key followed by the
                    // protocol's fixed GUID.
                    val accept = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1")
                            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
                    )
                    val out = conn.getOutputStream()
                    out.write(
                        ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(),
                    )
                    out.flush()
                    // The script runs on the server thread; use closes the connection when the
                    // script returns.
                    script(Session(input, out))
                }
            }
        }
    }

    override fun close() = socket.close()

    class Session(private val input: DataInputStream, private val out: OutputStream) {
        /** Next text frame from the client (binary frames are skipped), or null on close. */
        fun readText(): String? {
            while (true) {
                val b0 = input.readUnsignedByte()
                val b1 = input.readUnsignedByte()
                // The low 7 bits give the length; 126 means a 16-bit length follows and 127 a
                // 64-bit one.
                var len = (b1 and 0x7F).toLong()
                if (len == 126L) len = input.readUnsignedShort().toLong()
                if (len == 127L) len = input.readLong()
                // The 4 mask bytes are read only when the mask bit, 0x80 of the second byte, is
                // set.
                val mask = ByteArray(4).also { if (b1 and 0x80 != 0) input.readFully(it) }
                val payload = ByteArray(len.toInt()).also { input.readFully(it) }
                // Unmasks in place by XORing each byte with mask[i % 4].
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                // Opcode 0x1 is text and 0x8 is close; any other frame, such as binary, is dropped
                // and the loop reads the next one.
                when (b0 and 0x0F) {
                    0x1 -> return String(payload)
                    0x8 -> return null
                }
            }
        }

        fun sendText(text: String) {
            val bytes = text.toByteArray()
            // 0x81 sets FIN with the text opcode, so each message goes out as one frame.
            out.write(0x81)
            // A length under 126 fits in one byte; otherwise 126 is written followed by the length
            // as two big-endian bytes. Server frames carry no mask.
            if (bytes.size < 126) out.write(bytes.size) else {
                out.write(126); out.write(bytes.size shr 8); out.write(bytes.size and 0xFF)
            }
            out.write(bytes)
            out.flush()
        }
    }

    private companion object {
        /**
         * Reads byte by byte up to the newline and drops a trailing CR; each byte becomes one
         * char.
         */
        fun readLine(input: DataInputStream): String {
            val sb = StringBuilder()
            while (true) {
                val c = input.readUnsignedByte()
                if (c == '\n'.code) return sb.toString().trimEnd('\r')
                sb.append(c.toChar())
            }
        }
    }
}
