package ai.sysalia.windows.sync

/**
 * CONFLICTING_OBJECT and FAILED both report false from getSucceeded.
 */
enum class ImmutableClipUploadResult {
    CREATED,
    ALREADY_PRESENT_IDENTICAL,
    CONFLICTING_OBJECT,
    FAILED;

    /** Whether the upload ended with the object present (newly created or already identical). */
    fun getSucceeded(): Boolean = this == CREATED || this == ALREADY_PRESENT_IDENTICAL
}
