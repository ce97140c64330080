package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.getFilePath
import hydraulic.utils.error.UserError
import java.net.URI
import java.nio.file.Path

/** A signing key and certificate, named in the config or given as files beside it. */
interface KeyConfig {
    val signingKey: String
    val certificate: String
    val signingKeyAsPath: Path
    val certificateAsPath: Path
    val signingKeyAlias: String?
}

/** [text] as a URI, with https when it names no scheme. */
fun siteURI(text: String) = URI(if ("://" in text) text else "https://$text")

class SiteConfig(obj: Config) {
    /** Where the site is served from, ending in a slash. */
    val baseURL: URI by obj.reqAndConvert { it: String -> siteURI(it.removeSuffix("/") + "/") }
    val copyTo by obj.opt<String>()
    val s3 by obj.opt<S3>()
    val github by obj.opt<GitHub>()
    val consistencyChecks by obj.optOr(true)

    class S3(obj: Config) {
        val region by obj.req<String>()
        val accessKeyId by obj.req<String>()
        val secretAccessKey by obj.req<String>()
    }

    class GitHub(obj: Config) {
        val oauthToken by obj.req<String>()
        val pagesBranch by obj.optOr("gh-pages")
    }
}

class MacConfig(private val obj: Config) : KeyConfig {
    val sign by obj.req<Boolean>()
    override val signingKey by obj.req<String>()
    override val certificate by obj.req<String>()
    override val signingKeyAsPath: Path get() = obj.getFilePath("signing-key")
    override val certificateAsPath: Path get() = obj.getFilePath("certificate")
    override val signingKeyAlias by obj.opt<String>()
    /** The text of the entitlements plist that signed code gets. */
    val entitlementsPlist by obj.opt<String>()
    val infoPlist by obj.req<Config>()
    val notarization by obj.opt<Config>()

    fun isSelfSigned() = certificate == "self signed"
}

class LinuxConfig(obj: Config)

class JVMConfig(private val obj: Config, private val origin: ConfigOrigin, app: AppConfig) {
    fun inputsFor(machine: Machine) = obj.inputsFor(machine, origin)
}

class ElectronConfig(obj: Config) {
    val version by obj.opt<String>()
}

class DeployConfig(obj: Config)

class HTTPServerConfig(obj: Config)

class FileAssociation(obj: Config)

class NoSupportedMachinesException(message: String) : UserError(message)
