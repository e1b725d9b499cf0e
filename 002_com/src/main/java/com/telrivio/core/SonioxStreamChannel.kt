/*
 * Defines the transport that a Soniox stream runs through. open and close bracket the channel, the
 * three suspending sends push the config, PCM audio and end-of-stream, and inbound events go to
 * the receiver. queuedBytes and awaitPeerClose have defaults, so a minimal transport can skip
 * them.
 */
package com.telrivio.core

/**
 * Abstraction over the Soniox streaming channel. Each send suspends until it completes and
 * resumes with its result; events from the channel go to the receiver set with [setReceiver].
 */
interface SonioxStreamChannel {
    fun open()
    fun setReceiver(receiver: (SonioxStreamChannelEvent) -> Unit)

    /** Sends the JSON config; resumes with the send result. */
    suspend fun sendConfig(text: String): Boolean?
    suspend fun sendPCM(bytes: ByteArray): Boolean?
    suspend fun sendEOS(): Boolean?

    /**
     * Bytes the transport has not yet sent to the peer; zero by default for transports
     * without a send buffer.
     */
    fun queuedBytes(): Long = 0L

    /**
     * Waits up to [timeoutMs] for the peer to close the channel. The default returns `false`
     * without waiting.
     */
    suspend fun awaitPeerClose(timeoutMs: Long): Boolean = false

    fun close()
}
