package hydraulic.factory.tasks

import hydraulic.conveyor.tasks.Unavailable
import hydraulic.shell.Shell

interface BuildTask {
    /** Does the task's work, in and through [shell]. */
    fun build(shell: Shell)

    /** Why the task can't run, or null when it can. */
    val taskUnavailability: Unavailable? get() = null
}
