package com.telrivio.core

import java.time.LocalDate

data class DurableTakeInputs(
    val mode: DurableTakeMode,
    val formattingMode: String,
    val engine: String,
    val languages: List<String>,
    val romanize: Boolean,
    val dictionarySnapshot: DurableDictionarySnapshot,
    val localPartial: String,
    val durationMs: Long,
    val purpose: DurableTakePurpose,
    val destinationPolicy: DurableDestinationPolicy,
    val destinationStableId: String? = null,
    val appLabel: String? = null,
    val destinationContext: DestinationContext? = null,
    val localDay: String = LocalDate.now().toString(),
    val enhanceEnabled: Boolean = true,
    val chunkingRecipeVersion: Int = 2,
) {
    fun dictionary(): UserDictionary = dictionarySnapshot.dictionary()

    /**
     * Any violated bound throws IllegalArgumentException, so an instance always holds in-range
     * values.
     */
    init {
        require(TakeDurabilityPolicy.isEligible(mode))
        require(formattingMode.isNotBlank() && engine.isNotBlank())
        require(languages.size <= 32 && languages.all { it.length <= 64 })
        require(localPartial.length <= 65_000)
        require(durationMs >= 0)
        require(appLabel == null || appLabel.length <= 256)
        // localDay must parse as an ISO yyyy-MM-dd date. Its default is taken at construction
        // time.
        require(runCatching { LocalDate.parse(localDay) }.isSuccess)
        // Throws for an unknown recipe version.
        DurableChunkingRecipe.parameters(chunkingRecipeVersion)
        destinationContext?.let {
            require(it.app.length <= 256 && it.field.length <= 256 && it.sample.length <= 240)
        }
        // Only SLATE_BY_STABLE_ID needs a non-blank stable id. Other policies accept null.
        if (destinationPolicy == DurableDestinationPolicy.SLATE_BY_STABLE_ID) {
            require(!destinationStableId.isNullOrBlank())
        }
    }
}
