package hydraulic.conveyor.tasks

import hydraulic.app.printables.printWarning
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.utils.error.UserError

/** Checks on the site once it's been copied. */
object RemoteSiteCheckTask {
    /** A failed check: a [UserError] while app.site.consistency-checks is on, else a warning. */
    fun siteCheckFailure(cause: Throwable?, config: SiteConfig, message: String) {
        if (config.consistencyChecks) throw UserError(message, cause)
        printWarning(message + (cause?.let { " ${it.message ?: it}" } ?: ""))
    }
}
