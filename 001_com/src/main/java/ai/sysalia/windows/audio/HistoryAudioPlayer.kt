package ai.sysalia.windows.audio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays history session WAVs on the JVM. Local files are played directly when no
 * [ClipAudioResolver] is set; otherwise the resolver supplies the playable file.
 */
class HistoryAudioPlayer(
    private val store: WavStore,
    private val resolver: ClipAudioResolver? = null,
    private val clipIdFor: (sessionId: String) -> String = { "" },
    private val scope: CoroutineScope = MainScope(),
) {
    var playingId by mutableStateOf<String?>(null)
        private set

    /** Set while the playable file is being resolved, before playback starts. */
    var loadingId by mutableStateOf<String?>(null)
        private set
    var positionMs by mutableStateOf(0L)
        private set

    var durationMs by mutableStateOf(0L)
        private set

    // While true, the ticker leaves positionMs alone so a drag value is not overwritten.
    var isScrubbing = false

    private var clip: Clip? = null
    private var resolveJob: Job? = null
    private var tickerJob: Job? = null

    fun toggle(id: String) {
        if (playingId == id || loadingId == id) {
            stop()
        } else {
            start(id)
        }
    }

    fun toggleBytes(id: String, wav: ByteArray) {
        if (playingId == id || loadingId == id) {
            stop()
        } else {
            stop()
            playWavBytes(id, wav)
        }
    }

    fun seek(id: String, ms: Long) {
        val line = clip ?: return
        if (playingId != id) return
        // The clip position is in microseconds, so 2500 ms becomes 2,500,000.
        val clamped = ms.coerceIn(0L, durationMs.coerceAtLeast(0L))
        runCatching {
            line.microsecondPosition = clamped * 1000L
        }
        positionMs = clamped
    }

    fun stop() {
        resolveJob?.cancel()
        resolveJob = null
        tickerJob?.cancel()
        tickerJob = null
        loadingId = null
        clip?.let { line ->
            runCatching {
                line.stop()
                line.close()
            }
        }
        clip = null
        playingId = null
        positionMs = 0L
        durationMs = 0L
        isScrubbing = false
    }

    private fun start(id: String) {
        stop()
        val localWav = store.path(id).toFile().takeIf { it.isFile }
        // Direct playback happens only without a resolver. If the store read returns null, the
        // resolver path below still runs with localWav.
        if (localWav != null && resolver == null) {
            store.read(id)?.let { wav ->
                playWavBytes(id, wav)
                return
            }
        }
        loadingId = id
        resolveJob = scope.launch {
            val file = runCatching {
                withContext(Dispatchers.IO) {
                    resolver?.playableWav(
                        id,
                        clipIdFor(id),
                        localWav,
                    ) ?: localWav
                }
            }.getOrNull()
            // stop() or a newer start() changes loadingId while the resolver runs, so a late
            // result for an abandoned id is dropped instead of starting playback.
            if (loadingId != id) return@launch
            loadingId = null
            if (file != null && file.isFile) {
                playWavFile(id, file)
            } else if (playingId == id) {
                playingId = null
            }
        }
    }

    private fun playWavBytes(id: String, wav: ByteArray) {
        runCatching {
            val tmp = File.createTempFile("sysalia-play", ".wav")
            tmp.writeBytes(wav)
            try {
                // Clip.open reads the whole stream into memory, so the temp file can be deleted as
                // soon as playWavFile returns.
                playWavFile(id, tmp)
            } finally {
                runCatching { tmp.delete() }
            }
        }.onFailure { stop() }
    }

    private fun playWavFile(id: String, wavFile: File) {
        runCatching {
            val line = AudioSystem.getClip()
            AudioSystem.getAudioInputStream(wavFile).use { stream ->
                line.open(stream)
            }
            // STOP fires both at end of media and on stop(). The identity check keeps a newer clip
            // from being cleared by an older line's event.
            line.addLineListener { event ->
                if (event.type == LineEvent.Type.STOP) {
                    scope.launch {
                        if (clip === line) {
                            if (playingId == id) playingId = null
                            clip = null
                        }
                        runCatching { line.close() }
                    }
                }
            }
            clip = line
            playingId = id
            // For example, 3,200,000 µs gives 3200 ms.
            durationMs = (line.microsecondLength / 1000L).coerceAtLeast(0L)
            positionMs = 0L
            startTicker(id)
            line.start()
        }.onFailure { stop() }
    }

    private fun startTicker(id: String) {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            // The loop ends once playingId changes, for example when the STOP listener clears it.
            // A 40 ms delay gives about 25 position updates per second.
            while (playingId == id) {
                if (!isScrubbing) {
                    val line = clip
                    if (line != null) {
                        positionMs = (line.microsecondPosition / 1000L)
                            .coerceIn(0L, durationMs.coerceAtLeast(0L))
                    }
                }
                delay(40L)
            }
        }
    }
}
