package ai.sysalia.windows.soniox

import java.io.File
import kotlinx.coroutines.delay

// Polls until the take directory exists or the take is cancelled.
private suspend fun WindowsSonioxTakeCoordinator.awaitTakeDirectory(takeDir: File): Boolean {
  while (!takeDir.isDirectory && !cancelled.get()) delay(10)
  // Checks again after the loop, so cancellation before the directory appears returns false.
  return takeDir.isDirectory
}
