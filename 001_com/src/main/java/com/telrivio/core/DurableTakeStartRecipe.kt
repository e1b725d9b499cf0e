package com.telrivio.core

/**
 * Capture-time recipe for durable work.
 */
data class DurableTakeStartRecipe(
    val mode: DurableTakeMode,
    val formattingMode: String,
    val engine: String,
    val languages: List<String>,
    val romanize: Boolean,
    val dictionarySnapshot: DurableDictionarySnapshot,
    val purpose: DurableTakePurpose,
    val destinationPolicy: DurableDestinationPolicy,
    val destinationStableId: String? = null,
    val appLabel: String? = null,
    val destinationContext: DestinationContext? = null,
    val localDay: String = java.time.LocalDate.now().toString(),
    val enhanceEnabled: Boolean = true,
    val chunkingRecipeVersion: Int = 2,
) {
    /**
     * Any failed check throws IllegalArgumentException, so a constructed recipe always satisfies
     * every rule below.
     */
    init {
        require(TakeDurabilityPolicy.isEligible(mode))
        // Bound each durable string.
        require(formattingMode.isNotBlank() && formattingMode.length <= 128)
        require(engine.isNotBlank() && engine.length <= 128)
        // An empty language list is accepted; there can be at most 32 entries of up to 64
        // characters each.
        require(languages.size <= 32 && languages.all { it.length <= 64 })
        require(appLabel == null || appLabel.length <= 256)
        // localDay must parse as an ISO yyyy-MM-dd date. The default is today in the system
        // default time zone.
        require(runCatching { java.time.LocalDate.parse(localDay) }.isSuccess)
        // Validates the chunking recipe version.
        DurableChunkingRecipe.parameters(chunkingRecipeVersion)
        destinationContext?.let {
            require(
                it.app.length <= 256 && it.field.length <= 256 &&
                    it.sample.length <= 240,
            )
        }
        // The policy fixes the other fields. SLATE_BY_STABLE_ID needs a non-blank id plus SLATE
        // purpose and mode.
        if (destinationPolicy == DurableDestinationPolicy.SLATE_BY_STABLE_ID) {
            require(destinationStableId != null && destinationStableId.isNotBlank() && destinationStableId.length <= 256)
            require(purpose == DurableTakePurpose.SLATE)
            // A pinned destination is only allowed for slate takes.
            require(mode == DurableTakeMode.SLATE)
        } else {
            // Every other policy needs no id, DICTATION purpose and NORMAL mode.
            require(destinationStableId == null)
            require(purpose == DurableTakePurpose.DICTATION)
            require(mode == DurableTakeMode.NORMAL)
        }
    }

    /**
     * Arguments are positional, so their order must match the DurableTakeInputs constructor.
     */
    fun finalize(localPartial: String, durationMs: Long): DurableTakeInputs =
        DurableTakeInputs(
            mode, formattingMode, engine, languages, romanize, dictionarySnapshot, localPartial, durationMs,
            purpose, destinationPolicy, destinationStableId, appLabel, destinationContext, localDay,
            enhanceEnabled, chunkingRecipeVersion,
        )

    /** Dictionary held by the captured snapshot. */
    fun dictionary(): com.telrivio.core.UserDictionary = dictionarySnapshot.dictionary()

    companion object {
        // 8 * 1024 * 1024 = 8,388,608 bytes. This class does not enforce the limit.
        const val MAX_DICTIONARY_SNAPSHOT_BYTES = 8 * 1024 * 1024

        /** Builds a recipe from an already captured dictionary snapshot. */
        fun capture(
            mode: DurableTakeMode,
            formattingMode: String,
            engine: String,
            languages: List<String>,
            romanize: Boolean,
            dictionarySnapshot: DurableDictionarySnapshot,
            purpose: DurableTakePurpose,
            destinationPolicy: DurableDestinationPolicy,
            destinationStableId: String? = null,
            appLabel: String? = null,
            destinationContext: DestinationContext? = null,
            localDay: String = java.time.LocalDate.now().toString(),
            enhanceEnabled: Boolean = true,
            chunkingRecipeVersion: Int = 2,
        ): DurableTakeStartRecipe = DurableTakeStartRecipe(
            mode,
            formattingMode,
            engine,
            languages,
            romanize,
            dictionarySnapshot,
            purpose,
            destinationPolicy,
            destinationStableId,
            appLabel,
            destinationContext,
            localDay,
            enhanceEnabled,
            chunkingRecipeVersion,
        )

        // Snapshots the dictionary at call time. localDay, enhanceEnabled and
        // chunkingRecipeVersion keep their defaults.
        fun captureDictionary(
            mode: DurableTakeMode,
            formattingMode: String,
            engine: String,
            languages: List<String>,
            romanize: Boolean,
            dictionary: com.telrivio.core.UserDictionary,
            purpose: DurableTakePurpose,
            destinationPolicy: DurableDestinationPolicy,
            destinationStableId: String? = null,
            appLabel: String? = null,
            destinationContext: DestinationContext? = null,
        ): DurableTakeStartRecipe = capture(
            mode, formattingMode, engine, languages, romanize,
            DurableDictionarySnapshot.capture(dictionary), purpose, destinationPolicy,
            destinationStableId, appLabel, destinationContext,
        )
    }
}
