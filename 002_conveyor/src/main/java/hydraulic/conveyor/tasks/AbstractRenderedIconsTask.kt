/*
 * Produces the icon set for one app config section from the files FetchIconsTask fetched. It takes
 * the first route that applies: resample the raster images, convert a single SVG to PNGs, or
 * generate a default icon from a label and a gradient. Output is written under the shell's
 * directory with the prefix "icon". The resolved property lazily loads the icons back from the
 * cached result tree.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.BaseFlags
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.conveyor.tools.icon.ResampleCommand
import hydraulic.conveyor.tools.icon.Svg2PngCommand
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import org.tinylog.Logger

/** Renders icons into a folder from the fetched icon files, or generates a default icon. */
abstract class AbstractRenderedIconsTask(
    build: ConveyorBuild,
    private val style: IconStyle,
    appConfig: AppConfig,
    private val configSection: String,
) : CachedTreeTask(build, 3) {
    private val fetchIconsTask = FetchIconsTask(build, appConfig, configSection)
    val resolved: List<Icon> by lazy { Icon.loadFrom(result) }
    /**
     * These are the raster formats for the resampling route, matched case-insensitively against
     * the end of each path string.
     */
    private val supportedExtensions = arrayOf(".bmp", ".gif", ".png", ".tif", ".tiff")

    override fun getCacheKey(): String = "Icon style: $style"

    override fun build(shell: Shell) {
        val fileList = fetchIconsTask.result.listDirectoryEntries()
        // Any raster file takes priority. For example, a folder holding icon.PNG and logo.svg is
        // resampled and the SVG is ignored.
        if (fileList.any { fileName -> supportedExtensions.any { fileName.toString().lowercase().endsWith(it) } }) {
            ResampleCommand().run {
                imageSource = fetchIconsTask.result
                prefix = "${shell.dir()}/icon"
                parent = IconGenApplication().trackProgressWith(tracker = shell.progressTracker)
                call()
            }
            return
        }

        val svgFiles = fileList.filter { it.toString().lowercase().endsWith(".svg") }
        if (svgFiles.isNotEmpty()) {
            // Two or more SVGs with no raster file stop the build with a user error that lists
            // their names.
            UserError.verify(svgFiles.size == 1, "Ambiguous icon definition. Please provide a single SVG, found [${svgFiles.joinToString(", ") { it.fileName.toString() }}]")
            Logger.info { "Generating PNG icon files from SVG file." }
            Svg2PngCommand().apply {
                path = svgFiles.single()
                prefix = "${shell.dir()}/icon"
                call()
            }
            // The source SVG is also kept as icon.svg beside the rendered PNGs.
            with(shell) { cp(svgFiles.single(), dir() / "icon.svg") }
            return
        }

        // Inputs were configured but matched no usable file, so a warning is shown before the
        // fallback. With no inputs the fallback is silent.
        if (fetchIconsTask.iconDefinition.inputs != null) {
            PrintUtils.warnOnce("Your app.${this.configSection}.icons key did not select any icon files. Falling back to a generated icon.")
        }

        IconGenApplication().trackProgressWith(shell.progressTracker).run {
            val flags = BaseFlags()
            flags.gradient = fetchIconsTask.iconDefinition.generationOptions.gradient
            // Only the first two characters are drawn, so "Hello" becomes "He".
            val label = fetchIconsTask.iconDefinition.generationOptions.label.take(2)
            Logger.info { "Generating default icon with character(s) '$label' on a background with gradient ${flags.gradient ?: "<none>"}" }
            generate(label, shell.dir(), style.option, flags)
        }
    }
}
