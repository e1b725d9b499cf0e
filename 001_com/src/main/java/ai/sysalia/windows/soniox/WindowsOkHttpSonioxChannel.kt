package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxStreamChannel
import com.telrivio.core.SonioxStreamChannelEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class WindowsOkHttpSonioxChannel(
  private val client: OkHttpClient,
  private val endpoint: String = configuredEndpoint(),
  private val maximumQueuedBytes: Long = 512 * 1024,
) : SonioxStreamChannel {
  @Volatile private var receiver: ((SonioxStreamChannelEvent) -> Unit)? = null
  @Volatile private var socket: WebSocket? = null
  private val opened = AtomicBoolean(false)
  private val closed = AtomicBoolean(false)

  override fun setReceiver(receiver: (SonioxStreamChannelEvent) -> Unit) {
    this.receiver = receiver
  }

  override fun open() {
    // Only the first call connects, and no call connects once close has run.
    if (closed.get() || !opened.compareAndSet(false, true)) return
    val created =
      client.newWebSocket(
        Request.Builder().url(endpoint).build(),
        object : WebSocketListener() {
          override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!closed.get()) receiver?.invoke(SonioxStreamChannelEvent.Opened)
          }

          override fun onMessage(webSocket: WebSocket, text: String) {
            if (!closed.get()) receiver?.invoke(SonioxStreamChannelEvent.Message(text))
          }

          override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are decoded as UTF-8 and surface as ordinary text messages.
            if (!closed.get()) receiver?.invoke(SonioxStreamChannelEvent.Message(bytes.utf8()))
          }

          override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (!closed.get()) receiver?.invoke(SonioxStreamChannelEvent.Closed)
          }

          override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
          ) {
            if (!closed.get()) receiver?.invoke(SonioxStreamChannelEvent.Failed)
          }
        },
      )
    socket = created
    if (closed.get()) {
      created.close(1000, null)
      socket = null
    }
  }

  override suspend fun sendConfig(text: String): Boolean =
    enqueueWhenBounded { it.send(text) }

  override suspend fun sendPCM(bytes: ByteArray): Boolean =
    enqueueWhenBounded { it.send(bytes.toByteString()) }

  /**
   * End of stream is signalled by an empty text frame.
   */
  override suspend fun sendEOS(): Boolean = enqueueWhenBounded { it.send("") }

  /**
   * Polls every 5 ms while OkHttp's outgoing queue holds more than maximumQueuedBytes (512 KiB by
   * default). The check comes before the send, so one large frame can push the queue past the
   * bound. Returns false if open has not run or the channel closes.
   */
  private suspend fun enqueueWhenBounded(send: (WebSocket) -> Boolean): Boolean {
    while (!closed.get()) {
      val current = socket ?: return false
      if (current.queueSize() <= maximumQueuedBytes) return send(current)
      delay(5)
    }
    return false
  }

  override fun close() {
    // Once the flag is set, listener callbacks are dropped, including the one
    // raised by close itself.
    if (!closed.compareAndSet(false, true)) return
    // 1000 is the normal-closure code.
    socket?.close(1000, null)
    socket = null
  }

  companion object {
    const val ENDPOINT = "wss://stt-rt.soniox.com/transcribe-websocket"

    /**
     * The realtime endpoint for a new channel: the SONIOX_WS_URL environment variable, else the
     * sysalia.soniox.url system property, else [ENDPOINT].
     */
    fun configuredEndpoint(
      env: (String) -> String? = System::getenv,
      props: (String) -> String? = System::getProperty,
    ): String =
      env("SONIOX_WS_URL")?.takeIf { it.isNotBlank() }
        ?: props("sysalia.soniox.url")?.takeIf { it.isNotBlank() }
        ?: ENDPOINT
  }
}
