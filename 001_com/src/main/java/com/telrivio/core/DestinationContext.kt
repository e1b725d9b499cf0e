package com.telrivio.core

// What kind of place dictation is going into, inferred from the focused app and
// field.
data class DestinationContext(
    val kind: Kind,
    val app: String = "",
    val field: String = "",
    val sample: String = ""
) {
    // Raw values sent on the wire.
    enum class Kind(val wire: String) {
        EMAIL("email"),
        CHAT("chat"),
        CODE("code"),
        DOCUMENT("document"),
        SHORT_FIELD("shortField"),
        UNKNOWN("unknown")
    }

    val isMeaningful: Boolean get() = kind != Kind.UNKNOWN

    companion object {
        // --- App-identity sets (lowercased) ---------------------------------
        // Windows classifies by process name (exe); Android by package name.
        private val jetBrainsStems = setOf(
            "idea", "pycharm", "webstorm", "clion", "rider",
            "goland", "phpstorm", "rubymine", "datagrip", "appcode", "rustrover"
        )
        private val email = setOf(
            // Android
            "com.google.android.gm", "com.microsoft.office.outlook",
            "com.yahoo.mobile.client.android.mail", "com.fsck.k9",
            "ch.protonmail.android",
            // Windows
            "outlook.exe", "hxoutlook.exe", "thunderbird.exe"
        )
        private val chat = setOf(
            // Android
            "com.whatsapp", "org.telegram.messenger", "com.facebook.orca",
            "com.discord", "com.slack", "com.google.android.apps.messaging",
            "com.microsoft.teams",
            // Windows
            "slack.exe", "discord.exe", "teams.exe", "ms-teams.exe",
            "telegram.exe", "whatsapp.exe"
        )
        private val code = setOf(
            // Android
            "com.termux",
            // Windows
            "code.exe", "devenv.exe", "idea64.exe",
            "windowsterminal.exe", "powershell.exe", "cmd.exe", "sublime_text.exe"
        )
        private val document = setOf(
            // Android
            "com.google.android.apps.docs",    // Google Docs
            "com.microsoft.office.word",       // Word
            // Windows
            "winword.exe", "onenote.exe"
        )
        private val browser = setOf(
            // Android
            "com.android.chrome", "org.mozilla.firefox", "com.microsoft.emmx",
            // Windows
            "chrome.exe", "msedge.exe", "firefox.exe"
        )

        // --- Classify -------------------------------------------------------
        // Roles/titles are passed as already-stringified, platform-neutral values.
        fun classify(
            identifier: String, // package (Android) or exe name (Windows)
            appName: String,
            role: String,
            fieldText: String,
            windowTitle: String
        ): DestinationContext {
            val kind = classifyKind(identifier, role, fieldText, windowTitle)
            // The field property receives the role string; fieldText only feeds the sample.
            return DestinationContext(kind, appName, role, makeSample(fieldText, windowTitle))
        }

        private fun classifyKind(
            identifier: String, role: String, fieldText: String, windowTitle: String
        ): Kind {
            // Every set holds lowercase entries, so the identifier is lowercased before the exact
            // lookups. The first matching check wins, so the order of the checks decides overlaps.
            val id = identifier.lowercase()
            // Native, unambiguous apps come first.
            if (id in email) return Kind.EMAIL
            // These substring checks also catch any identifier that merely contains these names,
            // even when it is not in the chat set.
            if (id in chat || "whatsapp" in id || "telegram" in id) return Kind.CHAT
            if (id in code || id.startsWith("com.jetbrains.") || isJetBrainsExe(id))
                return Kind.CODE
            if (id in document) return Kind.DOCUMENT

            // A real browser hosts several surfaces; infer from the page/tab title.
            if (id in browser) return browserKind(role, fieldText, windowTitle)

            // Browser-agnostic role fallbacks.
            if (isShortFieldRole(role)) return Kind.SHORT_FIELD
            if (isMultilineRole(role)) return Kind.DOCUMENT
            return Kind.UNKNOWN
        }

        private fun browserKind(role: String, fieldText: String, windowTitle: String): Kind {
            // The space keeps the last title word and the first field word from fusing into a
            // false match.
            val hay = (windowTitle + " " + fieldText).lowercase()
            // These are plain substring tests, not whole-word ones, so any title or text
            // containing "mail" anywhere reads as EMAIL.
            if ("gmail" in hay || "outlook" in hay || "mail" in hay) return Kind.EMAIL
            if ("docs.google" in hay || "notion" in hay) return Kind.DOCUMENT
            // Fall back to role: a single-line URL bar shouldn't read as a document.
            if (isShortFieldRole(role)) return Kind.SHORT_FIELD
            return Kind.UNKNOWN
        }

        private fun isJetBrainsExe(id: String): Boolean {
            // For example, "pycharm64.exe" gives the stem "pycharm" and reads as CODE, while
            // "pycharm.exe" without the 64 suffix does not match here.
            if (!id.endsWith("64.exe")) return false
            val stem = id.removeSuffix("64.exe")
            return stem in jetBrainsStems
        }

        private fun isShortFieldRole(role: String): Boolean {
            // Roles are compared lowercased, so "AXTextField" and "Edit" both match.
            val r = role.lowercase()
            return r == "axtextfield" || r == "edit"
        }

        private fun isMultilineRole(role: String): Boolean {
            val r = role.lowercase()
            return r == "axtextarea" || r == "axwebarea" || r == "document" ||
                r == "text" || r == "pane"
        }

        fun makeSample(fieldText: String, windowTitle: String): String {
            // Empty or blank parts are dropped, so a single part gets no separator and two empty
            // inputs give "".
            val parts = listOf(fieldText, windowTitle)
                .map { it.replace("\n", " ").trim() }
                .filter { it.isNotEmpty() }
            // The cap applies after joining, so a long fieldText can push the window title out
            // entirely.
            return parts.joinToString(" — ").take(240)
        }
    }
}
