package ai.sysalia.windows.ui

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sysalia design tokens for Windows: ink ramps, spacing, radii, type
 * styles and motion specs.
 */
object DesignTokens {

    /**
     * Steps ink14 and below are translucent ink100; the suffix is roughly the alpha percent (light
     * 0x24 = 36/255 ≈ 14%). The dark ramp uses slightly higher alphas (0x29 ≈ 16%).
     */
    data class InkRamp(
        val ink100: Color,
        val ink70: Color,
        val ink45: Color,
        val ink28: Color,
        val ink14: Color,
        val ink10: Color,
        val ink08: Color,
        val ink05: Color,
        val surface: Color,
        val page: Color,
        val canvas: Color,
        val error: Color,
    )

    // Light ramp — neutral grays on white.
    val lightInk = InkRamp(
        ink100 = Color(0xFF1A1A1A),
        ink70 = Color(0xFF565656),
        ink45 = Color(0xFF8C8C8C),
        ink28 = Color(0xFFB7B7B7),
        ink14 = Color(0x241A1A1A),
        ink10 = Color(0x1A1A1A1A),
        ink08 = Color(0x141A1A1A),
        ink05 = Color(0x0D1A1A1A),
        surface = Color(0xFFFFFFFF),
        page = Color(0xFFFFFFFF),
        canvas = Color(0xFFF4F4F4),
        error = Color(0xFF8B1A1A),
    )

    // Dark ramp — near-black surfaces with light ink.
    val darkInk = InkRamp(
        ink100 = Color(0xFFF2F2F4),
        ink70 = Color(0xFFB5B5B7),
        ink45 = Color(0xFF828284),
        ink28 = Color(0xFF5B5B5C),
        ink14 = Color(0x29F2F2F4),
        ink10 = Color(0x1FF2F2F4),
        ink08 = Color(0x17F2F2F4),
        ink05 = Color(0x0FF2F2F4),
        surface = Color(0xFF242424),
        page = Color(0xFF1B1B1B),
        canvas = Color(0xFF121212),
        error = Color(0xFFD98080),
    )

    // Default (light) ramp.
    val Ink = lightInk

    /** Gray ramp of the light ink, ink100 → surface. */
    val grayRamp: List<Color> = listOf(
        lightInk.ink100, lightInk.ink70, lightInk.ink45, lightInk.ink28, lightInk.ink14,
        lightInk.ink10, lightInk.ink08, lightInk.ink05, lightInk.surface,
    )

    object Space {
        val xs = 4.dp
        val sm = 8.dp
        val md = 12.dp
        val lg = 16.dp
        val xl = 20.dp
        val xxl = 28.dp
        val huge = 40.dp
        // Ascending order, matching the declarations above.
        val all = listOf(xs, sm, md, lg, xl, xxl, huge)
    }

    object Radius {
        val control = 10.dp
        val card = 16.dp
        val hud = 26.dp
        /**
         * Compose shrinks corners larger than half the shape's shorter side, so this gives fully
         * round ends at any practical height.
         */
        val pill = 999.dp
        val controlShape = RoundedCornerShape(control)
        val cardShape = RoundedCornerShape(card)
        val pillShape = RoundedCornerShape(pill)
    }

    object Type {
        val display = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold)
        val metric = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 23.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
        val title = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
        val section = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold)
        val body = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
        val label = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
        val caption = TextStyle(fontFamily = sysaliaFontFamily, fontSize = 11.sp, lineHeight = 15.sp, fontWeight = FontWeight.Medium)
        /**
         * TextStyle does not change case, so callers must uppercase the text themselves; 0.8sp
         * tracking at 11sp is about 7%.
         */
        val labelCaps = TextStyle(
            fontFamily = sysaliaFontFamily,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
    }

    object Motion {
        /**
         * A damping ratio below 1 allows a slight overshoot; stiffness 400 equals
         * Spring.StiffnessMediumLow.
         */
        fun <T> snappy(): SpringSpec<T> = spring<T>(dampingRatio = 0.82f, stiffness = 400f)

        /**
         * With no easing given, tween uses FastOutSlowInEasing.
         */
        fun <T> smooth(): TweenSpec<T> = tween<T>(durationMillis = 220)

        // Short tween for live level values.
        fun <T> level(): TweenSpec<T> = tween<T>(durationMillis = 90)
        fun <T> enter(): TweenSpec<T> = tween<T>(durationMillis = 240)
        /**
         * Exit is shorter than enter (160 vs 240 ms), so outgoing content clears before incoming
         * content settles.
         */
        fun <T> exit(): TweenSpec<T> = tween<T>(durationMillis = 160)
    }
}
