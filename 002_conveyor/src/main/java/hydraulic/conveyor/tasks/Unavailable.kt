package hydraulic.conveyor.tasks

/** Why a task can't run. */
open class Unavailable(val message: String)

class DisabledByConfiguration(val key: String, message: String) : Unavailable(message)
