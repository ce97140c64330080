// Stand-in for Apple code signing, which can't be had here. signBundle writes
// Contents/_CodeSignature/CodeResources: a SHA-256 of every file in the bundle and a signature of that
// list made with the key. macOS won't accept it. signJarContents only logs the native libraries in a jar.
package hydraulic.conveyor.mac

import hydraulic.kotlin.utils.filesUnder
import hydraulic.progress.indeterminate
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.HexFormat
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlin.io.path.writeText

class MacSignerImpl(private val key: CodeSigningKey, private val minimumVersion: ComparableVersion) {
    fun signJarContents(path: Path, entitlementsPlist: String, bundleId: String, progress: Progress.Consumer) {
        val natives = ZipFile(path.toFile()).use { zip -> zip.entries().toList().map { it.name }.filter { it.endsWith(".dylib") || it.endsWith(".jnilib") } }
        Logger.info { "Native libraries in ${path.name} of $bundleId: ${natives.ifEmpty { listOf("none") }.joinToString()}" }
    }

    fun signBundle(path: Path, entitlementsPlist: String, attrsDir: Path, progress: Progress.Consumer) = indeterminate(progress, "Signing ${path.name}") {
        val list = path.filesUnder().joinToString("") { "${path.relativize(it).joinToString("/")} ${HexFormat.of().formatHex(it.digestToByteArray("SHA-256"))}\n" } +
                "entitlements ${HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(entitlementsPlist.toByteArray()))}\nminimum-system-version $minimumVersion\n"
        val signature = Signature.getInstance(if (key.privateKey.algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA")
            .run { initSign(key.privateKey); update(list.toByteArray()); sign() }
        path.resolve("Contents/_CodeSignature").createDirectories().resolve("CodeResources")
            .writeText(list + "signature " + Base64.getEncoder().encodeToString(signature) + "\n")
    }
}
