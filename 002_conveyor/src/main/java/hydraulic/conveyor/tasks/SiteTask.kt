/*
 * Builds the download site folder. It writes metadata.properties and copies the rendered site
 * icons. Then, for each machine, it stages a fresh app layout in the build cache, copies that
 * machine's inputs into it, signs it on macOS and zips the stage into the site folder. Staging
 * lives outside the result folder, so the site gets only the zips, metadata and icons.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.Config
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.filesUnder
import hydraulic.progress.indeterminate
import hydraulic.shell.Shell
import org.tinylog.kotlin.Logger
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.outputStream
import kotlin.io.path.writeText

/** The download site: metadata.properties, the site's icons, and a zip of the app for each machine. */
@SiteScope
class SiteTask(private val conveyorBuild: ConveyorBuild, private val appConfig: AppConfig) : CachedTreeTask(conveyorBuild, 1) {
    /**
     * The site's icons are rendered in the rounded shape from app.site.icons.
     */
    private val icons = RenderedIconsTask(conveyorBuild, IconStyle.ROUNDED, appConfig, "site")
    /**
     * Lazy, so keys and the signer are built only when a macOS machine is packaged; that path
     * needs the mac section.
     */
    private val macSigner by lazy {
        MacSigner(appConfig, MacKeys(appConfig), appConfig.mac!!.infoPlist).also { Logger.info { "Mac signing:\n" + it.summarize() } }
    }

    override fun build(shell: Shell) {
        // E.g. "app.version=1.2" and "app.revision=3", one per line.
        shell.dir().resolve("metadata.properties").writeText("app.version=${appConfig.version}\napp.revision=${appConfig.revision}\n")
        // The trailing slash makes the shell copy each icon into its folder under the icon's own
        // name.
        icons.resolved.forEach { shell.cp(it.path, "./") }
        for (machine in appConfig.machines) indeterminate(shell.progressTracker, "Packaging for $machine") {
            // The stage is deleted and recreated so files from an earlier run can't leak into this
            // machine's zip.
            val stage = conveyorBuild.cacheDir.resolve("staging/$machine").apply { toFile().deleteRecursively() }.createDirectories()
            val bundle = stage.resolve("${appConfig.displayName}.app")
            val contents = when (machine.os) {
                // macOS gets Contents/Info.plist, and inputs go to Contents/Resources, whose
                // folder the shell's copy creates.
                OperatingSystems.macOS -> bundle.resolve("Contents").createDirectories()
                    .also { it.resolve("Info.plist").writeText(plist(appConfig.mac!!.infoPlist)) }.resolve("Resources")
                // Windows gets the exe manifest beside the inputs at the stage root.
                OperatingSystems.Windows -> stage.also { it.resolve("${appConfig.fsname}.exe.manifest").writeText(appConfig.windows!!.manifests.exe.render()) }
                OperatingSystems.Linux -> stage
            }
            (appConfig.inputsFor(machine) + appConfig.jvm.inputsFor(machine).orEmpty())
                .flatMap { it.resolve() }.forEach { (file, name) -> shell.cp(file, contents.resolve(name)) }
            if (machine.os == OperatingSystems.macOS) {
                // Jar contents are signed before the bundle, so the bundle signature covers the
                // signed jars.
                bundle.filesUnder().filter { it.toString().endsWith(".jar") }.forEach { macSigner.signJarContents(it, shell.progressTracker) }
                macSigner.signBundle(bundle, stage.resolve("attrs").createDirectories(), shell.progressTracker)
            }
            // Named `<fsname>-<version>-<machine>.zip`, e.g. "cool-product-1.2-<machine>.zip".
            ZipOutputStream(shell.dir().resolve("${appConfig.fsname}-${appConfig.version}-$machine.zip").outputStream()).use { zip ->
                for (file in stage.filesUnder()) {
                    // Entry names are joined with "/" from the path parts relative to the stage,
                    // as zip entries need, whatever the platform's separator.
                    zip.putNextEntry(ZipEntry(stage.relativize(file).joinToString("/")))
                    Files.copy(file, zip)
                    // Each entry is closed before the next is opened.
                    zip.closeEntry()
                }
            }
        }
    }

    /** Strings and booleans of [config] as an XML property list. */
    private fun plist(config: Config) = """<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        |<plist version="1.0">
        |<dict>
        |""".trimMargin() + config.root().keys.sorted().joinToString("") { key ->
        val value = when (val v = config.root()[key]!!.unwrapped()) {
            is Boolean -> "<$v/>"
            else -> "<string>" + v.toString().replace("&", "&amp;").replace("<", "&lt;") + "</string>"
        }
        "    <key>$key</key>\n    $value\n"
    } + "</dict>\n</plist>\n"
}
