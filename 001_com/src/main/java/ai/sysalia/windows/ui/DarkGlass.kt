package ai.sysalia.windows.ui

import androidx.compose.ui.graphics.Color

/**
 * Dark 모드 글래스 팔레트.
 */
internal object DarkGlass {
    /** 다크 글래스 위 기본 잉크(밝은 회백색). */
    val INK: Color = Color(0xFFEDEDED)

    /** 옅은 흰색 테두리. */
    val HAIRLINE: Color = Color.White.copy(alpha = 0.16f)

    /** 흰색 글로우. */
    val GLOW: Color = Color.White.copy(alpha = 0.5f)

    /** 글로우 테두리. */
    val GLOW_RIM: Color = Color.White.copy(alpha = 0.45f)

    /** 경고 색(빨강). */
    val ALERT: Color = Color(0xFFE5484A)

    /** 바 글래스 배경 톤. */
    const val BAR_TINT = 0.72f
    /**
     * Tint values rise from HUD 0.65 through bar and circle to popup 0.82.
     */
    const val CIRCLE_TINT = 0.75f      // 링(커맨드 서클) 글래스 배경 톤
    const val POPUP_TINT = 0.82f       // 팝업 글래스 배경 톤
    const val HUD_TINT = 0.65f         // HUD 글래스 배경 톤
}
