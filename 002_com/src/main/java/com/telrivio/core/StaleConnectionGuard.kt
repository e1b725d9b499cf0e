/*
 * Configures an OkHttp client builder so that a dead pooled connection gets dropped quickly.
 * install() gives the client its own pool, a connect timeout, fast fallback, and a per-call
 * listener that holds that same pool. When a call fails with an interrupted-I/O error such as a
 * timeout, the listener evicts the pool's idle connections. onNetworkChanged() does the same from
 * outside, and connect failures are logged with their elapsed time and address family.
 */
package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Keeps a stale pooled connection from holding the enhancement stream hostage
 * for a full read timeout.
 *
 *  - connectTimeout (CONNECT_TIMEOUT_MS) caps TCP+TLS establishment.
 *  - fastFallback (RFC 8305) races the address families: a stale leading family
 *    costs the racing family's dial time, not the whole budget.
 *  - the event listener evicts idle pooled connections after a timed-out call
 *    and logs family-tagged connect failures; onNetworkChanged evicts on
 *    network change.
 */
object StaleConnectionGuard {
    const val CONNECT_TIMEOUT_MS = 4000L

    /** Receives log lines; a no-op by default. */
    @Volatile
    var log: (String) -> Unit = {}

    fun install(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // One pool instance is shared by the client and every listener, so eviction hits the
        // connections the client actually reuses.
        val pool = ConnectionPool()
        return builder
            .connectionPool(pool)
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .fastFallback(true)
            .eventListenerFactory { Listener(pool) }
    }

    /** Evicts idle pooled connections on a background daemon thread. */
    fun onNetworkChanged(client: OkHttpClient) {
        evictIdle(client.connectionPool, "network")
    }

    private fun evictIdle(pool: ConnectionPool, reason: String) {
        // Eviction runs off the calling thread, so listener callbacks return at once. The idle
        // count is read just before evictAll(), which closes idle connections only.
        thread(name = "stale-connection-evict", isDaemon = true) {
            val idle = pool.idleConnectionCount()
            pool.evictAll()
            log("net evict reason=$reason idle=$idle")
        }
    }

    private class Listener(private val pool: ConnectionPool) : EventListener() {
        /**
         * Uses a concurrent map because fast fallback can start connects to different addresses on
         * several threads at once.
         */
        private val connectStartNs = ConcurrentHashMap<InetSocketAddress, Long>()

        override fun connectStart(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
        ) {
            connectStartNs[inetSocketAddress] = System.nanoTime()
        }

        override fun connectFailed(
            call: Call,
            inetSocketAddress: InetSocketAddress,
            proxy: Proxy,
            protocol: Protocol?,
            ioe: IOException,
        ) {
            val family = if (inetSocketAddress.address is Inet6Address) "v6" else "v4"
            val now = System.nanoTime()
            // If no start was recorded for this address, the elapsed time logs as 0 ms.
            val start = connectStartNs.remove(inetSocketAddress) ?: now
            val ms = (now - start) / 1_000_000
            log("net connect_failed family=$family ms=$ms error=${ioe.javaClass.simpleName}")
        }

        override fun callFailed(call: Call, ioe: IOException) {
            // Only interrupted-I/O failures, which include socket timeouts, trigger eviction;
            // other I/O errors leave the pool alone.
            if (ioe is InterruptedIOException) evictIdle(pool, "timeout")
        }
    }
}
