package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import picocli.CommandLine
import java.io.PrintStream
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.createDirectories

/**
 * Runs a picocli command with the app's logging, console streams and error reporting in place.
 * Logging goes to `log.latest.txt` in [App.pathToLogging], replaced on each run.
 */
class AppFrameworkInstance(val app: App) {
	class ApplicationMetadata(val name: String, val bugSubmissionURL: URI? = null)
	
	/** The app's folders, under the user's cache, data and config folders. */
	class App(val applicationMetadata: ApplicationMetadata) {
		private fun dir(base: String) = Path.of(System.getProperty("user.home"), base, applicationMetadata.name).createDirectories()
		val pathToLogging: Path = dir(".cache").resolve("logs").createDirectories()
		val pathToCache: Path get() = dir(".cache")
		val pathToPersistentData: Path get() = dir(".local/share")
		val pathToConfiguration: Path get() = dir(".config")
	}
	
	init {
		// tinylog reads its configuration once, on the first log call, so later instances in
		// the same process keep the first one.
		if (!Configuration.isFrozen()) Configuration.replace(mapOf(
			"writer" to "file",
			"writer.file" to app.pathToLogging.resolve("log.latest.txt").toString(),
			"writer.level" to "debug",
			"writer.format" to "{date: HH:mm:ss.SSS} {level} [{thread}] {class-name}: {message}"))
		System.setOut(PrettyPrintStream(System.out))
		System.setErr(PrettyPrintStream(System.err))
	}
	
	private val exceptionHandler = ExceptionHandler(this)
	private var loggingStopped = false
	
	/** Runs [command] on [args] and returns the exit code. */
	fun run(command: Any, args: Array<String>): Int {
		val code = CommandLine(command).setExecutionExceptionHandler(exceptionHandler).execute(*args)
		closeGlobalProgressTracker()
		shutdownLogging(code)
		return code
	}
	
	fun shutdownLogging(code: Int) {
		if (loggingStopped) return
		loggingStopped = true
		Logger.info { "Exit code $code" }
		ProviderRegistry.getLoggingProvider().shutdown()
	}
	
	/** Renders a [PrettyPrintable] given to println through its own print; anything else prints as usual. */
	private class PrettyPrintStream(out: PrintStream) : PrintStream(out, true) {
		override fun println(x: Any?) =
			if (x is PrettyPrintable) synchronized(this) { x.print(TerminalAccess.terminal, this) } else super.println(x)
	}
}

object TerminalAccess {
	val terminal = Terminal()
	
	/** True on an interactive terminal that understands ANSI codes, where progress can be animated. */
	val fancy: Boolean get() = terminal.info.interactive && terminal.info.ansiLevel != AnsiLevel.NONE
}
