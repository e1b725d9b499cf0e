package ai.sysalia.windows

import ai.sysalia.windows.app.CliRunner
import ai.sysalia.windows.app.runApp
import ai.sysalia.windows.durability.WindowsWeakConnectivityBuildAdapter

import com.telrivio.core.ConnectivityGateRunConfig
import com.telrivio.core.ConnectivityGateRuntime
import com.telrivio.core.LatencyBaseline
import com.telrivio.core.Phonetics
import com.telrivio.core.WeakConnectivityFeature

import java.io.File

/**
 * Entry point. With no argument (or `--ui`) the app starts normally.
 *
 * `--autostart` starts the app in autostart mode.
 * `--core-smoke` runs the shared-core smoke asserts. `--cli <wav>` runs the
 * headless pipeline on the given WAV file. `--sync-smoke` runs the sync
 * smoke check.
 */
private const val WEAK_CONNECTIVITY_BENCHMARK_PREFIX = "--weak-connectivity-benchmark="
private const val CONNECTIVITY_GATE_PREFIX = "--connectivity-gate-"

fun resolveWindowsLaunchArguments(
    args: List<String>,
    benchmarkCapableBinary: Boolean,
): WindowsLaunchArguments {
    // At most one benchmark arm is accepted; a repeated arm fails even when both copies are
    // identical.
    val requestedArms = args.filter { it.startsWith(WEAK_CONNECTIVITY_BENCHMARK_PREFIX) }
    require(requestedArms.size <= 1) { "weak-connectivity benchmark arm may be supplied only once" }
    // Any argument with this prefix counts as gate metadata, including unrecognised keys, and is
    // stripped from the app arguments.
    val gateArgs = args.filter { it.startsWith(CONNECTIVITY_GATE_PREFIX) }
    val requestedArm = requestedArms.singleOrNull()
    if (requestedArm == null) {
        // Gate metadata is only accepted together with a benchmark arm, so a normal launch cannot
        // carry it.
        require(gateArgs.isEmpty()) { "connectivity gate metadata requires benchmark mode" }
        return WindowsLaunchArguments(
            appArgs = args,
            buildAdapter = WindowsWeakConnectivityBuildAdapter.release,
            benchmarkMode = false,
        )
    }
    // This runs before the arm is parsed, so a binary that is not benchmark-capable rejects even a
    // malformed arm.
    require(benchmarkCapableBinary) {
        "weak-connectivity benchmark arguments are unavailable in release binaries"
    }
    val arm = requestedArm.removePrefix(WEAK_CONNECTIVITY_BENCHMARK_PREFIX)
    require(arm == "off" || arm == "on") {
        "weak-connectivity benchmark arm must be 'off' or 'on'"
    }
    // Because of the check above, this flag is always true here.
    val buildAdapter = WindowsWeakConnectivityBuildAdapter.injectedForBenchmark(
        enabled = arm == "on",
        benchmarkCapableBinary = benchmarkCapableBinary,
    )
    // The output path switches gate recording on: without it, any gate metadata is rejected below;
    // with it, every other gate field is required.
    val gateOutput = gateValue(gateArgs, "output")
    // Stays null unless gate output is configured; it is then forwarded as the benchmark record
    // duration.
    var gateRecordSeconds: Double? = null
    val gateConfig = gateOutput?.let {
        val gateArm = requiredGateValue(gateArgs, "arm")
        require(gateArm == "control" || gateArm == "candidate") {
            "connectivity gate arm must be 'control' or 'candidate'"
        }
        val recordSeconds = requiredGateValue(gateArgs, "record-seconds").toDoubleOrNull()
        gateRecordSeconds = recordSeconds
        // The range is inclusive, from 0.4 to 1200 seconds. A non-numeric value parses to null and
        // fails here too.
        require(recordSeconds != null && recordSeconds >= 0.4 && recordSeconds <= 1_200.0) {
            "connectivity gate record-seconds must be between 0.4 and 1200"
        }
        // A pair-index that is not an integer makes toInt throw a NumberFormatException.
        ConnectivityGateRunConfig(
            outputFile = File(it),
            phase = requiredGateValue(gateArgs, "phase"),
            platform = "windows",
            provider = requiredGateValue(gateArgs, "provider"),
            scenario = requiredGateValue(gateArgs, "scenario"),
            pairId = requiredGateValue(gateArgs, "pair-id"),
            arm = gateArm,
            featureEnabled = WeakConnectivityFeature.isEnabled(buildAdapter),
            binaryId = requiredGateValue(gateArgs, "binary-id"),
            deviceId = requiredGateValue(gateArgs, "device-id"),
            inputRoute = requiredGateValue(gateArgs, "input-route"),
            pairOrder = requiredGateValue(gateArgs, "pair-order"),
            pairIndex = requiredGateValue(gateArgs, "pair-index").toInt(),
        )
    }
    // This catches gate metadata supplied without an output path.
    require(gateOutput != null || gateArgs.isEmpty()) {
        "connectivity gate output is required with gate metadata"
    }
    // The arm and gate arguments are removed so the first remaining argument picks the mode, e.g.
    // [arm=on, --cli, a.wav] becomes [--cli, a.wav].
    return WindowsLaunchArguments(
        appArgs = args.filterNot { it == requestedArm || it in gateArgs },
        buildAdapter = buildAdapter,
        benchmarkMode = true,
        gateConfig = gateConfig,
        benchmarkRecordSeconds = gateRecordSeconds,
    )
}

fun main(args: Array<String>) {
    val launch = resolveWindowsLaunchArguments(
        args = args.toList(),
        benchmarkCapableBinary = BuildInfo.WEAK_CONNECTIVITY_BENCHMARK_CAPABLE,
    )
    // This is configured before dispatch, so every mode below runs with benchmark state already
    // set.
    if (launch.benchmarkMode) {
        LatencyBaseline.enabled = true
        ConnectivityGateRuntime.configure(launch.gateConfig)
        println(
            "weak-connectivity benchmark: " +
                if (WeakConnectivityFeature.isEnabled(launch.buildAdapter)) "on" else "off",
        )
    }
    // Only the first remaining argument is inspected; later ones are ignored except the WAV path
    // for --cli.
    when (val cli = launch.appArgs.firstOrNull()) {
        "--autostart" -> runApp(
            autostart = true,
            weakConnectivityBuildAdapter = launch.buildAdapter,
        )
        "--core-smoke" -> coreSmoke()
        "--ui" -> runApp(
            weakConnectivityBuildAdapter = launch.buildAdapter,
            benchmarkRecordSeconds = launch.benchmarkRecordSeconds,
        )
        "--cli" -> CliRunner.run(launch.appArgs.getOrNull(1) ?: error("usage: --cli <wav>"))
        "--sync-smoke" -> CliRunner.syncSmoke()
        // With no arguments, the app starts the same way as with --ui.
        null -> runApp(
            weakConnectivityBuildAdapter = launch.buildAdapter,
            benchmarkRecordSeconds = launch.benchmarkRecordSeconds,
        )
        else -> {
            System.err.println("unknown arg: ${launch.appArgs.joinToString(" ")}")
            println("usage: sysalia-windows [--core-smoke | --ui | --autostart | --cli <wav> | --sync-smoke]")
        }
    }
}

/**
 * check throws IllegalStateException on a mismatch. The distance from kitten to sitting is 3: k→s,
 * e→i, and an inserted g.
 */
private fun coreSmoke() {
    val d = Phonetics.levenshtein("kitten", "sitting")
    val s = Phonetics.similarity("sysalia", "sysalia")
    check(d == 3) { "levenshtein regression: $d" }
    check(s == 1.0) { "similarity regression: $s" }
    println("Sysalia (Windows) — shared Kotlin core running on JVM ${System.getProperty("java.version")}")
    println("  Phonetics.levenshtein(kitten, sitting) = $d")
    println("  Phonetics.similarity(sysalia, sysalia) = $s")
    println("core-smoke: OK")
}

private fun gateValue(gateArgs: List<String>, name: String): String? {
    // The trailing "=" stops one key from matching another key that begins with the same text.
    val prefix = "$CONNECTIVITY_GATE_PREFIX$name="
    val matches = gateArgs.filter { it.startsWith(prefix) }
    require(matches.size <= 1) { "connectivity gate $name may be supplied only once" }
    return matches.singleOrNull()?.removePrefix(prefix)
}

/**
 * A missing value throws IllegalArgumentException, the same type require throws.
 */
private fun requiredGateValue(gateArgs: List<String>, name: String): String =
    gateValue(gateArgs, name)
        ?: throw IllegalArgumentException("connectivity gate $name is required when output is configured")
