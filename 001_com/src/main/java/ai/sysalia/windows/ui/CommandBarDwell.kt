package ai.sysalia.windows.ui

/**
 * 커맨드 바 호버 펼침/닫기를 확정하기까지 필요한 정지 시간.
 */
internal object CommandBarDwell {
    /** 펼침 확정까지 필요한 정지 시간(ms) — 의도된 조작으로 보는 최소한의 호버 지속시간. */
    const val OPEN_MS: Long = 700

    /** 닫기 확정까지 필요한 정지 시간(ms). */
    const val CLOSE_MS: Long = 160
}
