package hydraulic.utils.error

/** An error the user can fix: it's reported with its message and causes, and no crash report. */
open class UserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
	val prettyMessage: String get() = message!!.trim()
	
	companion object {
		fun verify(condition: Boolean, message: String) {
			if (!condition) throw UserError(message)
		}
	}
}
