/*
 * Reports failures in two ways. As picocli's execution-exception handler it prints a rendered
 * error to stderr, logs it, closes the global progress tracker and shuts logging down with an exit
 * code. As the JVM default uncaught-exception handler it only logs. Before logging, each
 * ExtendedNoSuchFileException in the cause chain is given the app's logging, cache,
 * persistent-data and configuration directories as parents whose contents may be logged.
 */
package hydraulic.app.impl

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.io.FileNotFoundException
import java.util.concurrent.ExecutionException

internal class ExceptionHandler(private val instance: AppFrameworkInstance) :
		CommandLine.IExecutionExceptionHandler, Thread.UncaughtExceptionHandler {
	
	/**
	 * Construction replaces the process-wide default handler, so a later instance displaces an
	 * earlier one.
	 */
	init {
		Thread.setDefaultUncaughtExceptionHandler(this)
	}
	
	private fun prepareExceptionForLogging(e: Throwable) {
		var ex: Throwable? = e
		while (ex != null) {
			if (ex is ExtendedNoSuchFileException) {
				// If the cache or persistent-data path getters throw, that path is left out rather
				// than failing the handling, and setOfNotNull drops any nulls.
				ex.parentsInWhichContentsLoggingIsOK = setOfNotNull(instance.app.pathToLogging,
					runCatching { instance.app.pathToCache }.getOrNull(),
					runCatching { instance.app.pathToPersistentData }.getOrNull(),
					instance.app.pathToConfiguration)
			}
			ex = ex.cause
		}
	}
	
	override fun uncaughtException(t: Thread, e: Throwable) {
		prepareExceptionForLogging(e)
		Logger.error(e, "Uncaught exception in ${t.name} (TID ${t.id})")
	}
	
	private val pathToLogFile = instance.app.pathToLogging.resolve("log.latest.txt")
	
	private fun nonCrashExceptions(ex: Throwable) = ex is UserError
			|| ex is FileNotFoundException
			|| ex is java.nio.file.NoSuchFileException
			|| ex is kotlin.io.NoSuchFileException
	
	/** Returns an error code: 2 for expected non-crashing errors, 1 for crashes, -99 if handling itself failed */
	override fun handleExecutionException(originalEx: Exception, cmd: CommandLine?, parseResult: CommandLine.ParseResult): Int {
		try {
			// A null cause makes `!!` throw, which lands in the catch below and yields -99.
			val e = if (originalEx is ExecutionException) originalEx.cause!! else originalEx
			val returnCode = if (nonCrashExceptions(e)) 2 else 1
			System.err.println(RenderableException(e, instance.app.applicationMetadata.bugSubmissionURL, pathToLogFile))
			
			if (e is UserError) {
				prepareExceptionForLogging(e)
				// substringAfter cuts the trace text after the message's first occurrence, so the
				// message is not logged twice; a null message throws and also yields -99.
				Logger.error("User error, reported on the console:\n${e.message}" +
						e.stackTraceToString().substringAfter(e.message!!))
			} else {
				uncaughtException(Thread.currentThread(), e)
			}
			
			// This runs after printing and logging so those finish before the tracker is closed
			// and logging shuts down with the chosen code.
			closeGlobalProgressTracker()
			instance.shutdownLogging(returnCode)
			
			return returnCode
		} catch (e: Throwable) {
			e.printStackTrace(System.err)
			return -99
		}
	}
}
