package ai.sysalia.windows.ui

/**
 * Any one of the three conditions being unmet hides the bar.
 */
internal object CommandBarPolicy {
    /** 커맨드 바를 띄울 조건: 켜져 있고 온보딩이 끝났으며 받아쓰기 중이 아닐 때. */
    fun shouldShow(enabled: Boolean, onboardingComplete: Boolean, dictationActive: Boolean): Boolean =
        enabled && onboardingComplete && !dictationActive
}
