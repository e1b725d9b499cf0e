package ai.sysalia.windows.soniox

import kotlin.collections.Grouping

internal class CheckpointEvidenceGrouping(private val source: Iterable<String>) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()

  /**
   * Identity key: equal strings form one group, so duplicates are counted together.
   */
  override fun keyOf(value: String): String = value
}
