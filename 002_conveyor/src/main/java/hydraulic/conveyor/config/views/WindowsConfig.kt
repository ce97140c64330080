/*
 * Exposes the Windows section of a Typesafe Config as typed properties through req/opt delegates,
 * with nested classes wrapping the manifest, update and file-association sub-objects. The signing
 * key and certificate are available both as strings and as file paths, to satisfy KeyConfig.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.app.printables.printWarning
import hydraulic.config.getFilePath
import java.nio.file.Path

class WindowsConfig(private val obj: Config): KeyConfig {
    val overrideIcon by obj.req<Boolean>()
    val manifests by obj.req<Manifests>()
    val console by obj.opt<Boolean?>()
    val startOnLogin by obj.req<Boolean>()
    val sign by obj.req<Boolean>()

    override val signingKey by obj.req<String>()
    override val certificate by obj.req<String>()

    /**
     * Reads the same "signing-key" entry, but resolved through getFilePath into a Path.
     */
    override val signingKeyAsPath: Path get() = obj.getFilePath("signing-key")
    override val certificateAsPath: Path get() = obj.getFilePath("certificate")

    override val signingKeyAlias by obj.opt<String?>()
    val timestampingServer by obj.req<String>()

    val updates: Updates? by obj.optAndConvert { it: Config -> UpdatesImpl(it) }

    /**
     * If absent this falls back to an empty list; otherwise each config entry becomes one
     * FileAssociation.
     */
    val fileAssociations by obj.optAndConvertOr(emptyList()) { configs: List<Config> -> configs.map { FileAssociation(it) } }

    class Manifests(obj: Config) {
        class EXEConfig(obj: Config) {
            private val content by obj.req<String>()
            val codePage by obj.req<String>()

            /**
             * "host" returns content unchanged; any other page, e.g. "1252", swaps the
             * insertion-point comment for an activeCodePage element, warning unless it is "UTF-8".
             */
            fun render(): String {
                return when (codePage) {
                    "host" -> content
                    else -> {
                        if (codePage != "UTF-8")
                            printWarning("Code page '${codePage}' is only supported on Windows 11.")
                        content.replace("<!-- Code page insertion point -->", "<ws3:activeCodePage>${codePage}</ws3:activeCodePage>")
                    }
                }
            }
        }

        val msix by obj.reqAndConvert { it: Config -> MSIXConfig(it) }
        val exe by obj.reqAndConvert { it: Config -> EXEConfig(it) }
        val validate by obj.req<Boolean>()
    }

    interface Updates {
        val launchCheckFrequency: Int?
        val blockStart: Boolean
        /**
         * True only when frequency is exactly 0 and blockStart is set; a null frequency yields
         * false.
         */
        val aggressive: Boolean
            get() = launchCheckFrequency == 0 && blockStart
    }

    class UpdatesImpl(obj: Config): Updates {
        override val launchCheckFrequency by obj.opt<Int>()
        override val blockStart by obj.req<Boolean>()
    }
}
