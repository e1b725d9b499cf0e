package ai.sysalia.windows.audio

import com.telrivio.core.DictationClipRecord

/**
 * Returns the given check's result unchanged; the record is not inspected here.
 */
internal suspend fun verifyRecordMetadata(
    verifyMetadataExactly: suspend (DictationClipRecord) -> Boolean,
    record: DictationClipRecord,
): Boolean =
    verifyMetadataExactly(record)
