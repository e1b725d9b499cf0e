package com.telrivio.core

import java.util.UUID

object DurableClipStoragePath {
    /** Path without a generation segment. */
    fun legacy(ownerId: String, clipId: String): String =
        "clips/${ownerId.lowercase()}/${clipId.lowercase()}.m4a"

    /**
     * Throws IllegalArgumentException if generationId is not a UUID; reformatting gives a
     * canonical lowercase segment.
     */
    fun generated(ownerId: String, clipId: String, generationId: String): String =
        "clips/${ownerId.lowercase()}/${clipId.lowercase()}/${
            UUID.fromString(generationId).toString().lowercase()
        }.m4a"

    fun isOwnedPath(rawPath: String, ownerId: String, clipId: String): Boolean {
        // Both sides are lowercased, so matching ignores case.
        val path = rawPath.lowercase()
        if (path == legacy(ownerId, clipId)) return true
        val ownerPrefix = "clips/${ownerId.lowercase()}/${clipId.lowercase()}/"
        if (!path.startsWith(ownerPrefix) || !path.endsWith(".m4a")) return false
        // A segment containing '/' fails the UUID check, so deeper nested paths are rejected.
        val generation = path.removePrefix(ownerPrefix).removeSuffix(".m4a")
        // Only a canonical UUID generation segment is accepted.
        return runCatching { UUID.fromString(generation).toString() == generation }.getOrDefault(false)
    }
}
