/*
 * Serves an update manifest and a signed release zip from a LocalBackend, then checks two things.
 * UpdateChecker compares the manifest's build number with BuildInfo.BUILD. The installer refuses a
 * download whose Ed25519 signature was not made with the app's key, and accepts the same bytes
 * once it is given a verifier for the key that signed them.
 */
package ai.sysalia.windows.update

import ai.sysalia.windows.BuildInfo
import ai.sysalia.windows.LocalBackend
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateFeedTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun feedIsReadAndAReleaseNotSignedWithTheAppKeyIsRefused() = runBlocking {
        // The backend is closed by use when the block ends.
        LocalBackend().use { backend ->
            val zip = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { it.putNextEntry(ZipEntry("Sysalia.exe")); it.write(byteArrayOf(1, 2, 3)) }
            }.toByteArray()
            // Signed with a key of our own, not the release key the app carries.
            val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            val sig = Signature.getInstance("Ed25519").run { initSign(keys.private); update(zip); sign() }
            // The last 32 bytes of the X.509-encoded Ed25519 public key are the raw key, and that
            // raw form is what the verifier is given.
            val ourKey = Base64.getEncoder().encodeToString(keys.public.encoded.takeLast(32).toByteArray())
            backend.files["releases/Sysalia.zip"] = zip
            // Rewrites the manifest with a given build number and keeps the same zip, signature
            // and size.
            fun publish(build: Int) {
                backend.files["releases/version.json"] = JSONObject().put(
                    "windows", JSONObject().put("url", "${backend.url}/storage/v1/object/public/releases/Sysalia.zip")
                        .put("ed25519", Base64.getEncoder().encodeToString(sig)).put("build", build)
                        .put("latest", "9.9.9").put("size", zip.size),
                ).toString().toByteArray()
            }
            val http = OkHttpClient()
            val checker = UpdateChecker(backend.config, http)

            // A manifest build equal to the running build means no update.
            publish(BuildInfo.BUILD)
            assertEquals(UpdateDecision.UpToDate, checker.check())

            // Any higher build makes the release available.
            publish(BuildInfo.BUILD + 1)
            val decision = checker.check()
            assertTrue(decision is UpdateDecision.Available, decision.toString())
            val release = (decision as UpdateDecision.Available).release
            assertEquals("9.9.9", release.version)

            // The default installer checks the signature against the app's own key, so it refuses
            // this release and leaves no new folder behind.
            assertNull(WindowsUpdateInstaller(http, dir.resolve("app")).prepare(release))
            assertFalse(Files.exists(dir.resolve("app/new")))

            // The same download passes once the signature is checked against the key that made it.
            val prepared = WindowsUpdateInstaller(http, dir.resolve("own"), { b, s -> Ed25519Verifier.verify(b, s, ourKey) })
                .prepare(release)
            assertNotNull(prepared)
            // An accepted release is unpacked, with its exe inside imageDir.
            assertTrue(Files.exists(prepared!!.imageDir.resolve("Sysalia.exe")))
        }
    }
}
