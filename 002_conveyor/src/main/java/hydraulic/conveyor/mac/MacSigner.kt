/*
 * Wraps optional macOS code signing for one app. A MacSignerImpl is built lazily, and only when
 * signing is on, an entitlements plist is set and a code-signing key exists. signJarContents and
 * signBundle pass their work to that signer and do nothing when it is null.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.types.progress.Progress
import hydraulic.utils.text.ComparableVersion
import java.nio.file.Path

class MacSigner(appConfig: AppConfig, private val keys: MacKeys, private val signingPlist: Config)
    : Summarizable {
    private val willSign = appConfig.mac?.sign ?: false
    private val entitlementsPlist = appConfig.mac?.entitlementsPlist

    /**
     * The condition is checked once, on first use. LSMinimumSystemVersion is read only when the
     * signer is actually built.
     */
    private val signer by lazy {
        if (willSign && entitlementsPlist != null) {
            val key = keys.codeSigningKey
            if (key != null) {
                val version = ComparableVersion(signingPlist.getString("LSMinimumSystemVersion"))
                MacSignerImpl(key, version)
            } else {
                null
            }
        } else null
    }

    private val bundleId by lazy { signingPlist.getString("CFBundleIdentifier") }

    val signingRequested = appConfig.mac?.sign ?: false
    private val isSelfSigned = appConfig.mac?.isSelfSigned() ?: false
    /**
     * Recomputed on each read. It is true when signing is requested and either quick notarization
     * is possible or the config is self-signed.
     */
    val signingAvailable: Boolean get() =
        signingRequested && (keys.canNotarizeQuick || isSelfSigned)

    override fun summarize(): String {
        return if (signingRequested) {
            val codeSigningKey = keys.codeSigningKey
            """
            Available: $signingAvailable
            Self-signing: $isSelfSigned
            With key: ${codeSigningKey?.summarize() ?: "<none>"}
        """.trimIndent()
        } else {
            "Signing not requested."
        }
    }

    fun signJarContents(path: Path, progress: Progress.Consumer) {
        // The !! holds because a signer exists only when entitlementsPlist is non-null. With no
        // signer the call does nothing.
        signer?.signJarContents(path, entitlementsPlist!!, bundleId, progress)
    }

    fun signBundle(path: Path,
                   attrsDir: Path, progress: Progress.Consumer) {
        signer?.signBundle(path, entitlementsPlist!!, attrsDir, progress)
    }
}
