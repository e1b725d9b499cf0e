/*
 * Zeroes a bounded span of captured audio samples for QA, driven by a system property.
 * armAtCutover must run at each cutover: it resets the counters and turns the property into a
 * sample window [startSample, endSample) measured from the cutover. inject is then called per
 * frame, with the frame's position in the same coordinates, and clears the overlap. injectedMillis
 * converts the running total to milliseconds. A companion set lets each distinct property value
 * arm at most once per process.
 */
package ai.sysalia.windows.platform

/**
 * QA-only hole injection — zeroes a bounded window of a live capture's native frames
 * at the consumer loop.
 *
 * 机制：JVM 系统属性 `-Ddictate.qa.hole=<deadlineMs>,<offsetMs>,<durMs>`
 * （= 截止时刻(epoch ms，过了就不再装窗)、相对 cutover 的窗口起点偏移、窗口长度）。
 * [armAtCutover] 读取属性并按 native 采样率换算成样本区间；同一个属性值在进程内只生效一次。
 * [inject] 把与该区间相交的样本清零。
 */
class WindowsQaHoleInjector(
    private val readProperty: () -> String = { (System.getProperty(PROPERTY) ?: "").trim() },
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    // 所有读写都在 @Synchronized 方法内。
    private var startSample = -1L
    private var endSample = -1L // exclusive
    private var injectedSamples = 0L
    // Kept even when no window is armed, so injectedMillis can still convert.
    private var rate = 0

    /**
     * 在 cutover 处重置状态并按属性装窗；样本坐标以 cutover 为 0。
     */
    @Synchronized
    fun armAtCutover(nativeRate: Int) {
        startSample = -1L
        endSample = -1L
        injectedSamples = 0L
        rate = nativeRate
        // With a non-positive rate nothing is armed and injectedMillis returns 0.
        if (nativeRate <= 0) return
        val raw = readProperty()
        if (raw.isEmpty()) return
        // 一值一射——重读同一属性值不再装窗。
        synchronized(CONSUMED) { if (!CONSUMED.add(raw)) return }
        val parts = raw.split(',')
        if (parts.size != 3) return
        val afterMs = parts[0].trim().toLongOrNull() ?: return
        val offsetMs = parts[1].trim().toLongOrNull() ?: return
        val durMs = parts[2].trim().toLongOrNull() ?: return
        // 已过截止时刻的陈旧属性不射进这轮.
        if (nowMillis() >= afterMs) return
        if (offsetMs < 0 || durMs <= 0) return
        // Example: 48000 Hz, offset 500, duration 200 gives start 24000 and end 24000 + 9600 =
        // 33600. Integer division truncates, so a very short duration can give an empty window.
        startSample = offsetMs * nativeRate / 1000
        endSample = startSample + durMs * nativeRate / 1000
    }

    /**
     * 把 [frame] 所覆盖的 native 样本坐标 [positionSamples, positionSamples + size)
     * 与注入窗口相交的样本清零。返回清零样本数,累至 [injectedMillis]。
     */
    @Synchronized
    fun inject(frame: FloatArray, positionSamples: Long): Int {
        // Nothing is zeroed when the window is unarmed, when the frame ends at or before the
        // start, or when it begins at or after the end.
        if (startSample < 0 || positionSamples + frame.size <= startSample || positionSamples >= endSample) return 0
        // Example: window [24000, 33600) and a 480-sample frame at 23800 give lo = 200 and hi =
        // min(480, 9800) = 480, so 280 samples are zeroed.
        val lo = maxOf(0L, startSample - positionSamples).toInt()
        val hi = minOf(frame.size.toLong(), endSample - positionSamples).toInt()
        for (i in lo until hi) frame[i] = 0f
        injectedSamples += (hi - lo)
        return hi - lo
    }

    /** 已注入的累计毫秒数. */
    @Synchronized
    fun injectedMillis() = if (rate <= 0) 0L else injectedSamples * 1000 / rate

    companion object {
        const val PROPERTY = "dictate.qa.hole"
        // 进程内已生效过的属性值集合；同值不再装窗。
        private val CONSUMED = HashSet<String>()
        /** 测试清空已生效值集合，免跨用例串扰. */
        internal fun resetConsumedForTest() = synchronized(CONSUMED) { CONSUMED.clear() }
    }
}
