package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseSync

/** Default no-op fact update; always reports failure. */
suspend fun accountStore2(id: String, fact: String, ev: List<SupabaseSync.UserFact.Evidence>): Boolean = false
