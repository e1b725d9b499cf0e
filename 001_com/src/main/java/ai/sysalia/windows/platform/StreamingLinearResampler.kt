package ai.sysalia.windows.platform

import kotlin.math.floor

/**
 * Stateful linear resampler for live capture (downsample only). Input
 * positions rarely land on integer boundaries against the output rate, so
 * the samples still needed for interpolation are carried forward to the
 * next call — no zero-padding, no clipping.
 */
class StreamingLinearResampler(
    val sourceRate: Int,
    val targetRate: Int = 16_000,
) {
    init {
        // Downsampling or equal rates only. Equal rates take the passthrough path.
        require(sourceRate >= targetRate && targetRate > 0)
    }

    /**
     * e.g. 48000 → 16000 gives 3.0; 44100 gives 2.75625.
     */
    private val ratio = sourceRate.toDouble() / targetRate
    // Only interpolation whose complete two-sample stencil is present is
    // authorized. The trailing partial segment is retained for the next
    // call; input before it is dropped once consumed.
    private var pending = FloatArray(0)
    private var pendingBase = 0L
    private var accepted = 0L
    private var nextOutput = 0L

    fun append(input: FloatArray): FloatArray {
        if (input.isEmpty()) return FloatArray(0)
        if (sourceRate == targetRate) {
            accepted += input.size
            nextOutput += input.size
            return input.copyOf()
        }
        pending += input
        accepted += input.size
        // Output j reads inputs floor(j*ratio) and the one after. With ratio 3 and 7 inputs
        // accepted, 2 outputs are authorized at positions 0 and 3, the last reading inputs 3 and
        // 4.
        val authorized = floor(accepted / ratio).toLong()
        val count = (authorized - nextOutput).coerceAtLeast(0L).toInt()
        val out = FloatArray(count) { offset ->
            val j = nextOutput + offset
            val pos = j * ratio
            val i = pos.toLong()
            val local = (i - pendingBase).toInt()
            check(local >= 0 && local + 1 < pending.size) { "authorized interpolation escaped input" }
            val frac = (pos - i).toFloat()
            val a = pending[local]; val b = pending[local + 1]
            a + (b - a) * frac
        }
        nextOutput = authorized
        // Keeps input from the next output's left sample. With ratio 3 and nextOutput 2, input 6
        // onward stays pending.
        val keepFrom = floor(nextOutput * ratio).toLong()
        val drop = (keepFrom - pendingBase).coerceIn(0L, pending.size.toLong()).toInt()
        if (drop > 0) { pending = pending.copyOfRange(drop, pending.size); pendingBase += drop }
        return out
    }

    fun finish(): FloatArray {
        // Emits only when exactly one sample ever arrived, since it has no partner to interpolate
        // with. Any other retained tail is dropped.
        if (sourceRate == targetRate || accepted != 1L || nextOutput != 0L) return FloatArray(0)
        nextOutput = 1L
        return pending.copyOf(1)
    }

    val inputSamples: Long get() = accepted
    val outputSamples: Long get() = nextOutput
}
