@file:JvmName("DesignTokensKt")

package ai.sysalia.windows.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** Active ink ramp; defaults to the light ramp. */
val LocalInk = staticCompositionLocalOf { DesignTokens.lightInk }

/** Whether the dark theme is active. */
val LocalIsDark = staticCompositionLocalOf { false }

/** Whether the appearance setting is dark. */
val LocalAppearanceDark = staticCompositionLocalOf { false }
