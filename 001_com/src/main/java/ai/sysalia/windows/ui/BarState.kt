package ai.sysalia.windows.ui

/**
 * 바의 시각적 상태.
 * - [Resting]: 접힌 바.
 * - [Expanded]: 펼쳐진 바.
 * - [Busy]: 펼쳐진 채 작업이 진행 중인 상태.
 */
internal enum class BarState { Resting, Expanded, Busy }
