package ai.sysalia.windows.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver

/**
 * Material 3 theme built from the light or dark ink ramp; the chosen ramp and mode are
 * also provided as composition locals.
 */
@Composable
fun SysaliaTheme(
    dark: Boolean = LocalAppearanceDark.current,
    content: @Composable () -> Unit,
) {
    // Both ramps are chosen together here so the composition locals and the Material scheme always
    // describe the same mode.
    val ink = if (dark) DesignTokens.darkInk else DesignTokens.lightInk
    CompositionLocalProvider(
        LocalInk provides ink,
        LocalIsDark provides dark,
    ) {
        MaterialTheme(colorScheme = scheme(ink, dark), content = content)
    }
}

/**
 * Roles not set below keep the stock values from base, which is why base follows the same dark
 * flag.
 */
private fun scheme(c: DesignTokens.InkRamp, dark: Boolean): ColorScheme {
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // Foreground for content on primary, secondary, tertiary and error fills.
    val onInk = if (dark) Color(0xFF1A1A1A) else Color.White
    // Container fills: faint ink composited over the surface.
    val well = c.ink05.compositeOver(c.surface)
    // Faint ink is blended into the surface colour here, so the container roles hold one fixed
    // colour.
    val wellHigh = c.ink08.compositeOver(c.surface)
    // Only two fill levels exist, so surfaceContainerLow uses the fainter one and
    // surfaceContainerHigh the stronger one.
    return base.copy(
        primary = c.ink100, onPrimary = onInk,
        primaryContainer = wellHigh, onPrimaryContainer = c.ink100,
        inversePrimary = c.ink28,
        secondary = c.ink70, onSecondary = onInk,
        secondaryContainer = wellHigh, onSecondaryContainer = c.ink100,
        tertiary = c.ink70, onTertiary = onInk,
        tertiaryContainer = wellHigh, onTertiaryContainer = c.ink100,
        background = c.canvas, onBackground = c.ink100,
        surface = c.surface, onSurface = c.ink100,
        surfaceVariant = wellHigh, onSurfaceVariant = c.ink45,
        surfaceTint = c.ink100, inverseSurface = c.ink100, inverseOnSurface = c.surface,
        error = c.error, onError = onInk,
        errorContainer = well, onErrorContainer = c.error,
        outline = c.ink14, outlineVariant = c.ink10,
        scrim = Color(0xFF000000),
        surfaceBright = c.surface, surfaceContainer = well,
        surfaceContainerHigh = wellHigh,
        surfaceContainerHighest = wellHigh,
        surfaceContainerLow = well, surfaceContainerLowest = well,
        surfaceDim = c.surface,
    )
}
