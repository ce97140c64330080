/*
 * Copies the icon images that a config section lists into a cached task folder. The section name
 * is the cache key, so each section builds into its own folder. The icon settings are read when
 * the task is constructed.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

/** Copies the image files that `app.<section>.icons.inputs` selects into its folder. */
class FetchIconsTask(build: ConveyorBuild, appConfig: AppConfig, private val section: String) : CachedTreeTask(build, 1) {
    /**
     * Read at construction, so a missing `<section>.icons` block fails as soon as the task is
     * made.
     */
    val iconDefinition = IconDefinition(appConfig.config.getConfig("$section.icons"), appConfig.initialOrigin)

    override fun getCacheKey() = section

    /**
     * Each input may match several files; each is copied under its package name. With no inputs
     * nothing is copied.
     */
    override fun build(shell: Shell) {
        iconDefinition.inputs?.flatMap { it.resolve() }?.forEach { (file, name) -> shell.cp(file, name) }
    }

    class IconDefinition(config: Config, origin: ConfigOrigin) {
        /** Null when the config names no inputs, so an icon is generated. */
        val inputs = if (config.hasPath("inputs")) config.getList("inputs").map { InputDefinition.of(it, origin) } else null
        /**
         * Label and gradient are both required: getString throws when either is absent, even if
         * inputs are given.
         */
        val generationOptions = GenerationOptions(config.getString("label"), config.getString("gradient"))
    }

    class GenerationOptions(val label: String, val gradient: String)
}
