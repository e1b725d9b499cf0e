package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFirstStreamContextMode
import com.telrivio.core.SonioxLanguagePolicy

/**
 * An exhaustive when, so a new first-stream mode won't compile until it is mapped here.
 */
private fun SonioxFirstStreamContextMode.toPolicyMode(): SonioxLanguagePolicy.ContextMode =
  when (this) {
    SonioxFirstStreamContextMode.NONE -> SonioxLanguagePolicy.ContextMode.NONE
    SonioxFirstStreamContextMode.DICTIONARY_TERMS_V2 ->
      SonioxLanguagePolicy.ContextMode.DICTIONARY_TERMS_V2
  }
