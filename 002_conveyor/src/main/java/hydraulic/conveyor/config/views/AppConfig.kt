package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigReaders
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.app.Conveyor
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger

class AppConfig(initialConfig: Config, initialConfigOrigin: ConfigOrigin, private val getPassphrase: () -> String?, val compatibilityLevel: Int) :
    BaseConfigView(initialConfig,
        "app",
        initialConfigOrigin,
        AppConfigAssembler(initialConfigOrigin, compatibilityLevel)
    ) {
    enum class UpdatesMode { NONE, BACKGROUND, AGGRESSIVE }

    init {
        this.config.copyPasteErrorCheck("app")
    }

    /**
     * Lazy, so getPassphrase is called at most once and only when something reads the passphrase.
     * In practice that is when the signing key is loaded.
     */
    val passphrase: String? by lazy { getPassphrase() }

    /** The name for the app, that lacks spaces and other unfriendly characters. */
    val fsname: String by req()
    /** A longer name that may contain friendly characters, but is still simple ASCII */
    val longFsname: String by req()
    /** A directory/file name that lacks spaces and other unfriendly characters. */
    val longFsnameDir: String by req()
    /** A longer name that may contain friendly characters. */
    val displayName: String by req()
    /** The vendor/maintainer name **/
    val vendor: String? by opt()
    /** A dot/alphanumeric numbering scheme. Examples: 1.0.1, 1.0.1-alpha */
    val version: String by req()
    /** An integer number used to order versions: should be incremented for every release */
    val revision: Int by req()
    /** A free-text description of the application. */
    val description: String? by opt()
    /** A unique application ID that must be a valid reverse-DNS name. */
    val rdnsName: String by req()
    /** URL schemes to use for this application. */
    val urlSchemes: List<String> by req()
    /** How the application should check for and deploy updates. */
    val updates: UpdatesMode by optOr(UpdatesMode.NONE)
    /** Base settings for site deployment like the generation of the update repository. */
    val site by req<SiteConfig>()
    /** Settings for Linux inputs. */
    val linux: LinuxConfig? by opt()
    /** Settings for macOS inputs. */
    val mac: MacConfig? by opt()
    /** Settings for Windows inputs. */
    val windows: WindowsConfig? by opt()
    private val server: Config by req()

    val http: HTTPServerConfig by server.req()

    /** Settings for JVM inputs. */
    val jvm: JVMConfig by reqAndConvert { it: Config -> JVMConfig(it, initialOrigin, this) }
    /** Settings for Electron inputs. */
    val electron: ElectronConfig by reqAndConvert { it: Config -> ElectronConfig(it) }

    /** All the [Machine] targets this app is compatible with, read from the app.machines key. */
    val machines: Set<Machine> by reqAndConvert { list: List<String> ->
        val machines = list.filterNot(String::isBlank)
            .flatMap { Machine.parseAll(it, true) }
            .toSet()
            .intersect(Conveyor.plausibleMachines)

        val unsupportedMachines = machines - Conveyor.supportedMachines
        if (unsupportedMachines.isNotEmpty())
            PrintUtils.warnOnce("Sorry, these machine targets aren't yet supported:\n" +
                    unsupportedMachines.bulletedList()
            )
        val supportedMachines = machines.intersect(Conveyor.supportedMachines)
        // Reading mac, windows and linux here forces those delegates, so a nulled-out OS section
        // is only rejected when a supported machine of that OS is requested.
        if (supportedMachines.any { it.os == OperatingSystems.macOS } && mac == null)
            throw UserError("app.mac is nulled out, but app.machines includes macOS. This is a contradiction.")
        if (supportedMachines.any { it.os == OperatingSystems.Windows } && windows == null)
            throw UserError("app.windows is nulled out, but app.machines includes Windows. This is a contradiction.")
        if (supportedMachines.any { it.os == OperatingSystems.Linux } && linux == null)
            throw UserError("app.linux is nulled out, but app.machines includes Linux. This is a contradiction.")
        if (supportedMachines.isEmpty())
            throw NoSupportedMachinesException("Your app.machines key doesn't include any supported machine types.")
        // Sorted so that the order of machines is the same on every run, whatever the order of the
        // list in the config.
        supportedMachines.toSortedSet().also { Logger.debug { "machines: $it" } }
    }

    val deploy: DeployConfig by req()

    /** Loaded from the config on first use and cached afterwards. */
    var signingKey: RootEntropy
        get() {
            // A key assigned through the setter is returned as is, and the config is then never
            // consulted.
            if (_signingKey == null)
                _signingKey = loadKey()
            return _signingKey!!
        }
        set(value) {
            _signingKey = value
        }

    var _signingKey: RootEntropy? = null
    private fun loadKey(): RootEntropy = initialOrigin.filename().rethrowErrors {
        try {
            val signingKey: RootEntropy by reqAndConvert { it: String -> RootEntropy.parse(it, passphrase) }
            signingKey
        } catch (x: ConfigException.BadValue) {
            // A missing passphrase arrives as the cause of a BadValue. Only that cause becomes a
            // UserError, and every other failure is rethrown unchanged.
            when (val cause = x.cause) {
                is CryptographicFiles.PasswordRequiredException -> throw UserError("${cause.message}\nDid you change your passphrase recently? Please see https://docs.example/latest/troubleshooting/troubleshooting-builds/#my-passphrase-is-wrong for tips.")
                else -> throw x
            }
        }
    }

    /** Returns the list of inputs listed for the given machine. */
    fun inputsFor(machine: Machine): List<InputDefinition> = this.config.inputsFor(machine, initialOrigin) ?: listOf()

    /**
     * Checks if multiple JDK snippets have been imported. Since Conveyor 1.1 there's really no need to manually import JDKs
     * anymore as long as the project has a Java toolchain configured. Therefore, if people upgrade to 1.1 without
     * removing the config they will run into problems.
     */
    private fun checkForMultipleJDKImports() {
        // The key must be present in the resolved config, and the double bang throws if it is not.
        // Zero or one import is accepted.
        val jdkImports = ConfigReaders.read<List<String>>(resolved, "internal.conveyor.jdk-imports")!!
        if (jdkImports.size > 1) throw UserError("More than one JDK snippet has been imported. If you've recently upgraded the Conveyor Gradle plugin to 1.1 or higher, the JDK is now being automatically imported from your Java toolchain specification and you can therefore remove the JDK import from your config.\n" + jdkImports.bulletedList())
    }

    private fun printConfigDrivenWarnings() {
        // An absent key means there are no warnings to print.
        val warnings = ConfigReaders.read<List<String>>(resolved, "internal.conveyor.warnings") ?: return
        for (warning in warnings) {
            if (warning.startsWith("unknown-jdk-vendor:")) {
                // The vendor warning is pointless once some machine already has JVM inputs, so it
                // is skipped in that case.
                val anyJVM = machines.any { jvm.inputsFor(it).isNullOrEmpty().not() }
                if (anyJVM) continue

                PrintUtils.warnOnce("Unrecognized JVM vendor ${warning.removePrefix("unknown-jdk-vendor:")}. No JDK has been imported, please do it manually.")
            } else {
                // Unknown tags are logged rather than thrown, so a new tag never breaks a build.
                Logger.error("Unknown warning tag: $warning")
            }
        }
    }

    class NoSigningKeySupplied : UserError("No app.signing-key value was provided. Try running: conveyor keys generate")

    /**
     * Kotlin runs init blocks and property initializers in textual order, so this block must stay
     * below the delegated properties it reads (electron, jvm, machines). Any of these checks can
     * throw and abort construction.
     */
    init {
        checkNotCombiningJVMAndElectron()
        checkForMultipleJDKImports()
        printConfigDrivenWarnings()
    }

    private fun checkNotCombiningJVMAndElectron() {
        // With an Electron version set, every target machine must have no JVM inputs.
        if (electron.version != null) {
            machines.forEach {
                UserError.verify(jvm.inputsFor(it).isNullOrEmpty(), "You cannot package an Electron and JVM app together.")
            }
        }
    }

    enum class CompressionLevel {
        NONE, LOW, MEDIUM, HIGH
    }
    
    companion object {
        /** The smallest possible config: inputs, a site URL and a signing key. */
        val MINIMAL_CONFIG =
            """
            app.inputs = [cool-product-1.2.zip]
            app.site.base-url = example.com
            app.signing-key = "0000000000000000000000000000000000000000000000000000000000000000/2022-01-14T17:49:47+01:00"
            """.trimIndent()

        /**
         * Maps each compatibility level to the keys it introduced. Level 1 has no entry, and keys
         * may contain brace patterns that are expanded before checking.
         */
        private val compatibilityLevelsToNewKeys: Map<Int, Set<String>> = mutableMapOf(
            // initial version, the default, level 1 has no novelties by definition
            2 to (
                    prefixToJVMOptionsKey("app.jvm.{,gui.}")
                            + "app.jvm.unwanted-jdk-files"
                            + "app.jvm.extract-native-libraries"
                    ),
            3 to setOf("app.windows.start-on-login"),
            4 to setOf("app.site.extra-header-html"),
            5 to setOf("app.url-schemes","app.site.copy-to", "app.mac.bundle-extras", "app.mac.bundle-extras.amd64", "app.mac.bundle-extras.aarch64", "app.updates"),
            6 to setOf("app.site.flat"),
            7 to setOf("app.site.consistency-checks", "app.windows.manifests.msix.dependencies", "app.windows.override-icon"),
            8 to setOf(
                "app.site.github.oauth-token",
                "app.site.github.pages-branch",
                "app.site.s3.bucket", "app.site.s3.access-key-id", "app.site.s3.secret-access-key",
                "app.windows.manifests.msix.additional-properties-xml",
                "app.jvm.windows.override-appdata-env",
                "app.windows.manifests.msix.virtualization.excluded-directories"
            ),
        )

        /**
         * Derived from the map, so adding level 9 there raises this to 9 with no other change.
         * Today it is 8.
         */
        val HIGHEST_SCHEMA_VERSION = compatibilityLevelsToNewKeys.keys.max()

        // Finds keys used by the config that were only introduced after its compatibility level.
        private val newKeyCheck: (Config, Int) -> Map<Int, Set<String>> = { config, level ->
            compatibilityLevelsToNewKeys
                .filterKeys { it > level }
                .mapValues { (_, keys) -> keys.flatMap { braceExpand(it) }.filter { config.hasPath(it) }.toSet() }
                .filterValues { it.isNotEmpty() }
        }

        /**
         * Combined with the prefix app.jvm.{,gui.}, this yields keys such as
         * app.jvm.windows.options, app.jvm.gui.mac.amd64.options and
         * app.jvm.gui.linux.aarch64.muslc.options.
         */
        private fun prefixToJVMOptionsKey(prefix: String) = setOf("${prefix}{windows,mac,linux}.options",
                "${prefix}{windows,mac,linux}.{amd64,aarch64}.options",
                "${prefix}linux.{amd64,aarch64}.{glibc,muslc}.options")

        fun customizeConfigLoader(loader: VersionedConfigFileLoader<AppConfig>) {
            loader.keysToRedact.addAll(Conveyor.keysToRedact)

            // Expands to ten keys (2 x 5), from app.inputs through app.jvm.linux.amd64.inputs.
            val inputsKeys = braceExpand("app{,.jvm}{,.windows,.mac,.linux{,.amd64}}.inputs")
            // Another ten keys (2 x 5), such as app.windows.aarch64 and
            // app.jvm.linux.aarch64.glibc.
            val moreInputsKeys = braceExpand("app{,.jvm}{.windows.aarch64,.linux{.amd64.muslc,.aarch64{,.glibc,.muslc}}}")
            loader.unimportantKeys.addAll(inputsKeys)
            loader.unimportantKeys.addAll(moreInputsKeys)

            // The level read here is passed to newKeyCheck. For example, a config at level 5 that
            // sets app.site.flat gets back {6=[app.site.flat]}.
            loader.schemaVersionKey = "conveyor.compatibility-level"
            loader.checkForNewKeysCallback = newKeyCheck
        }
    }
}
