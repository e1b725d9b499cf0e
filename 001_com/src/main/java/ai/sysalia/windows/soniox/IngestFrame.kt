package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxResultFrame
import com.telrivio.core.SonioxTranscriptAssembler

/**
 * Each call yields a new function bound to this assembler for frame callbacks.
 */
private fun SonioxTranscriptAssembler.ingestFrame(): (SonioxResultFrame) -> Unit = { frame ->
  ingest(frame)
}
