package ai.sysalia.windows

import com.telrivio.core.ConnectivityGateRunConfig
import com.telrivio.core.WeakConnectivityBuildAdapter

/**
 * gateConfig and benchmarkRecordSeconds are set only in benchmark mode with a gate output path.
 */
data class WindowsLaunchArguments(
    val appArgs: List<String>,
    val buildAdapter: WeakConnectivityBuildAdapter,
    val benchmarkMode: Boolean,
    val gateConfig: ConnectivityGateRunConfig? = null,
    val benchmarkRecordSeconds: Double? = null,
)
