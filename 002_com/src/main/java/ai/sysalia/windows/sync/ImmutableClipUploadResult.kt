/*
 * Classifies the outcome of one immutable clip upload. succeeded counts a fresh or identical
 * existing object as stored, and a conflicting object or a failure as not stored.
 */
package ai.sysalia.windows.sync

// Outcome of uploading one immutable clip.
enum class ImmutableClipUploadResult {
    /** A fresh object was created. */
    CREATED,
    /** An identical object was already present. */
    ALREADY_PRESENT_IDENTICAL,
    /** A DIFFERENT object was already present. */
    CONFLICTING_OBJECT,
    /** The upload failed. */
    FAILED,
    ;

    /** Whether the clip is stored — true for a fresh upload or an identical object. */
    val succeeded: Boolean
        get() = this == CREATED || this == ALREADY_PRESENT_IDENTICAL
}
