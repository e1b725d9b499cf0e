package ai.sysalia.windows.ui

/**
 * 커맨드 바 창의 콘텐츠 크기 표 — 투명/불투명 배선과 접힘/펼침 상태별로 나뉜다.
 */
object CommandBarWindowSizing {
    private const val RESTING_CONTENT_W = 120
    private const val EXPANDED_CONTENT_W = 320
    /** 펼친 바의 콘텐츠 높이. */
    private const val EXPANDED_CONTENT_H = 78
    private const val POPUP_CONTENT_W = 480

    /** 창 바닥 여백. */
    const val BOTTOM_INSET = 50
    private const val TRANSPARENT_RESTING_H = 138
    private const val TRANSPARENT_EXPANDED_BASE_H = 218
    private const val MORE_ROW_H = 42
    private const val CUSTOM_SECTION_H = 24

    private const val OPAQUE_RESTING_H = 26
    private const val OPAQUE_PAD = 12                 // 펼친 불투명 바의 추가 패딩
    /** 불투명 창이 펼쳐졌을 때의 면적. */
    const val OPAQUE_AREA_CEILING_W = EXPANDED_CONTENT_W
    /**
     * Expanded opaque height is content plus padding: 78 + 12 = 90.
     */
    const val OPAQUE_AREA_CEILING_H = EXPANDED_CONTENT_H + OPAQUE_PAD

    /**
     * 펼침/투명 여부에 따른 창 콘텐츠 크기. 투명하게 펼친 경우에만 사용자 정의 행이 있으면
     * 구역 머리와 행 높이만큼 높이를 더한다.
     */
    fun size(expanded: Boolean, transparent: Boolean, customRows: Int = 0): Size = when {
        // Custom rows add a 24 header plus 42 per row. For example, 2 rows give 480 x (218 + 24 +
        // 84) = 480 x 326. A count of zero or less adds nothing.
        transparent && expanded -> Size(
            POPUP_CONTENT_W,
            TRANSPARENT_EXPANDED_BASE_H + if (customRows > 0) CUSTOM_SECTION_H + customRows * MORE_ROW_H else 0,
        )
        // The collapsed transparent window keeps the expanded bar width: 320 x 138.
        transparent -> Size(EXPANDED_CONTENT_W, TRANSPARENT_RESTING_H)
        expanded -> Size(OPAQUE_AREA_CEILING_W, OPAQUE_AREA_CEILING_H)
        else -> Size(RESTING_CONTENT_W, OPAQUE_RESTING_H)
    }

    data class Size(val width: Int, val height: Int)
}
