package com.telrivio.core

import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private class DurableTranscriptionCall(
    private val client: OkHttpClient,
    private val request: Request,
    private val backend: BackendProvider,
) {
    suspend operator fun invoke(scope: CoroutineScope): Response {
        val call = client.newCall(request)
        val finishedNormally = AtomicBoolean(false)
        // Cancels the blocking call if the coroutine is cancelled before the call finishes.
        val cancelBridge = scope.launch {
            suspendCancellableCoroutine<Unit> { cont ->
                cont.invokeOnCancellation {
                    if (!finishedNormally.get()) call.cancel()
                }
            }
        }
        return try {
            call.execute()
        } catch (e: SSLException) {
            // SSLException and InterruptedIOException are both IOExceptions, so their catches must
            // stay ahead of the general one.
            throw backend.mapSslFailure(e)
        } catch (e: java.io.InterruptedIOException) {
            // A cancelled call fails with an IOException; this rethrows the coroutine's
            // cancellation instead of reporting a timeout or network error.
            currentCoroutineContext().ensureActive()
            throw DictateException.Timeout
        } catch (e: java.io.IOException) {
            currentCoroutineContext().ensureActive()
            throw DictateException.Network(e.message ?: "network error")
        } finally {
            // Set before cancelling the bridge, so its cancellation handler leaves the finished
            // call alone.
            finishedNormally.set(true)
            cancelBridge.cancel()
        }
    }
}
