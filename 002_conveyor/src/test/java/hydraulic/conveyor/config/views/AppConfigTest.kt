package hydraulic.conveyor.config.views

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.tasks.stderrOf
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.writeText

class AppConfigTest {
    @TempDir
    lateinit var dir: Path

    private fun load(extra: String, passphrase: String? = null) =
        Conveyor.loadConfig(dir.resolve("conveyor.conf").apply { writeText(AppConfig.MINIMAL_CONFIG + "\n" + extra) }, passphrase)

    private fun failure(extra: String) = assertThrows<UserError> { load(extra) }.message!!

    @Test
    fun `the minimal config loads with derived names`() {
        val config = load("")
        assertEquals(listOf("cool-product", "1.2", "Cool Product", "com.example.cool-product"),
            listOf(config.fsname, config.version, config.displayName, config.rdnsName))
        assertEquals("https://example.com/", config.site.baseURL.toString())
        assertEquals("[windows.amd64, mac.amd64, mac.aarch64, linux.amd64.glibc]", config.machines.toString())
        assertEquals("1.2.0.0", config.windows!!.manifests.msix.versionQuad)
    }

    @Test
    fun `each check fires on the config that breaks it`() {
        assertTrue(stderrOf { assertEquals(1, load("app.machines = [windows]").machines.size) }
            .contains("Warning: Sorry, these machine targets aren't yet supported:\n \u2022 windows.aarch64"))
        assertTrue(failure("app.mac = null").contains("app.mac is nulled out"))
        assertTrue(assertThrows<NoSupportedMachinesException> { load("app.machines = [linux.amd64.muslc]") }.message!!.contains("any supported machine"))
        assertTrue(failure("app.electron.version = 30.0.0\napp.jvm.inputs = [app.jar]").contains("Electron and JVM"))
        assertTrue(failure("internal.conveyor.jdk-imports = [a, b]").contains("More than one JDK snippet"))
        assertTrue(stderrOf { load("internal.conveyor.warnings = [\"unknown-jdk-vendor:Acme\"]") }.contains("Unrecognized JVM vendor Acme"))
        assertTrue(failure("app.app.fsname = x").contains("app.app"))
        assertTrue(failure("conveyor.compatibility-level = 5\napp.site.flat = true").contains("app.site.flat (level 6)"))
        assertTrue(failure("conveyor.compatibility-level = 9").contains("supports up to 8"))
        assertTrue(failure("app.machines = [amiga]").contains("Unknown machine 'amiga'"))
    }

    private fun encrypt(text: String, passphrase: String): String {
        val saltAndNonce = ByteArray(28).also { SecureRandom().nextBytes(it) }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(passphrase.toCharArray(), saltAndNonce.copyOf(16), 65536, 256))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.encoded, "AES"), GCMParameterSpec(128, saltAndNonce, 16, 12))
        return "encrypted:" + Base64.getEncoder().encodeToString(saltAndNonce + cipher.doFinal(text.toByteArray()))
    }

    @Test
    fun `the signing key parses, and an encrypted one needs the right passphrase`() {
        assertEquals(32, load("").signingKey.bytes.size)
        val encrypted = "app.signing-key = \"" + encrypt("ab".repeat(32) + "/2024-01-01T00:00:00Z", "secret") + "\""
        assertEquals(0xab.toByte(), load(encrypted, "secret").signingKey.bytes[0])
        for (passphrase in listOf(null, "wrong"))
            assertTrue(assertThrows<UserError> { load(encrypted, passphrase).signingKey }.message!!.contains("Did you change your passphrase recently?"))
        assertTrue(assertThrows<UserError> { load("app.signing-key = nonsense").signingKey }.message!!.contains("<64 hex digits>/<timestamp>"))
    }

    @Test
    fun `the exe manifest gets its code page`() {
        fun render(codePage: String) = load("app.windows.manifests.exe.code-page = $codePage").windows!!.manifests.exe.render()
        assertTrue(render("UTF-8").contains("<ws3:activeCodePage>UTF-8</ws3:activeCodePage>"))
        assertFalse(render("host").contains("activeCodePage"))
        assertTrue(stderrOf { assertTrue(render("windows-1252").contains(">windows-1252<")) }.contains("only supported on Windows 11"))
        val msix = load("").windows!!.manifests.msix
        assertEquals(listOf("com.example.cool-product", "Cool Product", setOf("runFullTrust"), "UTF-8", ""),
            listOf(msix.identityName, msix.displayName, msix.capabilities, msix.codePage, msix.dependencies))
    }
}
