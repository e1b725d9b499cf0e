package com.telrivio.core

/**
 * Supabase endpoints: project URL and anon key.
 *
 * Resolved either from the process environment or from a [SecretStore].
 */
data class SupabaseConfig(val url: String, val anonKey: String) {
    companion object {
        fun fromEnv(environment: Map<String, String> = System.getenv()): SupabaseConfig? {
            val url = environment["SUPABASE_URL"]
            val key = environment["SUPABASE_ANON_KEY"]
            // An empty value counts as unset, so a blank variable yields null rather than an
            // unusable config.
            if (url.isNullOrEmpty() || key.isNullOrEmpty()) return null
            return SupabaseConfig(url, key)
        }

        fun fromSecrets(store: SecretStore): SupabaseConfig? {
            // Both keys are required; either one missing returns null.
            val url = store.value("SUPABASE_URL") ?: return null
            val key = store.value("SUPABASE_ANON_KEY") ?: return null
            return SupabaseConfig(url, key)
        }
    }
}
