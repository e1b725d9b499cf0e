package ai.sysalia.windows.ui

import androidx.compose.runtime.MutableState
import com.telrivio.core.InsightCluster

internal suspend fun dismissCluster(
    onDismiss: suspend (InsightCluster) -> Boolean,
    cluster: InsightCluster,
    busy: MutableState<Set<String>>,
    hidden: MutableState<Set<String>>,
) {
    val done = onDismiss(cluster)
    // Busy is cleared whatever the outcome; only a successful dismissal hides the cluster.
    busy.value -= cluster.id
    if (done) hidden.value += cluster.id
}
