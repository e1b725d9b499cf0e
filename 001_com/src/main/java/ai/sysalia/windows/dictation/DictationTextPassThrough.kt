package ai.sysalia.windows.dictation

import com.telrivio.core.DestinationContext

/* Post-transcription hook that returns the supplied transcript unchanged. */
internal suspend fun dictationTextPassThrough(
    text: String,
    destination: DestinationContext,
): String = text
