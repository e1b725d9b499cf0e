/*
 * Preview cleanup bound to one take. Each raw partial transcript goes through the pipeline's
 * preview cleanup, with the dictionary, formatting mode, destination, language, script mode and
 * take id fixed when the object is built.
 */
package ai.sysalia.windows.dictation

import com.telrivio.core.DestinationContext
import com.telrivio.core.DictationPipeline
import com.telrivio.core.FormattingMode
import com.telrivio.core.PreviewCleanupResult
import com.telrivio.core.UserDictionary

internal class LivePreviewCleanup(
    private val pipeline: DictationPipeline,
    private val dictionary: UserDictionary,
    private val mode: FormattingMode,
    private val context: DestinationContext?,
    private val language: String,
    private val scriptMode: String?,
    private val takeId: String,
) : suspend (String) -> PreviewCleanupResult {
    override suspend fun invoke(raw: String): PreviewCleanupResult =
        pipeline.previewCleanup(raw, dictionary, mode, context, language, scriptMode, takeId)
}
