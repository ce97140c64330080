/*
 * Maps the task name that `make` is given to a new task object bound to this build and its app
 * config. Each icon task is the same task class with a different shape and config section: Windows
 * gets square icons, mac rounded and Linux circular.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.CopiedSiteTask
import hydraulic.conveyor.tasks.IconStyle
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.conveyor.tasks.SiteTask
import hydraulic.factory.builds.Build
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError
import java.nio.file.Path

/** Marks the tasks that make or publish the download site. */
annotation class SiteScope

/**
 * Extends the base build's cache folder and progress consumer with the app config. Every task made
 * here gets this build, so it reaches all three. An unknown name throws a UserError that lists the
 * task names from `Conveyor.tasks`.
 */
class ConveyorBuild(val appConfig: AppConfig, cacheDir: Path, progressTracker: Progress.Consumer) : Build(cacheDir, progressTracker) {
    /** The task that `make` runs for [name]. */
    fun task(name: String) = when (name) {
        "site" -> SiteTask(this, appConfig)
        "copied-site" -> CopiedSiteTask(SiteTask(this, appConfig), appConfig.site, appConfig)
        "windows-icons" -> RenderedIconsTask(this, IconStyle.SQUARE, appConfig, "windows")
        "mac-icons" -> RenderedIconsTask(this, IconStyle.ROUNDED, appConfig, "mac")
        "linux-icons" -> RenderedIconsTask(this, IconStyle.CIRCLE, appConfig, "linux")
        else -> throw UserError("Unknown task '$name'. The tasks are: ${Conveyor.tasks.joinToString()}")
    }
}
