package com.telrivio.core

/** Raw Soniox stream transport: text frames for JSON config/end objects, binary
 *  frames for PCM. */
interface SonioxStreamChannel {
    /** Receiver invoked for channel events. */
    fun setReceiver(receiver: (SonioxStreamChannelEvent) -> Unit)

    /** Open the socket. */
    fun open()

    /** Send the JSON config object as a text frame. Returns whether the send succeeded. */
    suspend fun sendConfig(text: String): Boolean

    /** Send one PCM chunk as a binary frame. Returns whether the send succeeded. */
    suspend fun sendPCM(bytes: ByteArray): Boolean

    /** Send the end-of-stream frame. Returns whether the send succeeded. */
    suspend fun sendEOS(): Boolean

    /** Close the socket. */
    fun close()
}
