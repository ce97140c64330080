package hydraulic.app.printables

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.impl.resumeProgressConsoleIO
import hydraulic.app.impl.suppressProgressConsoleIO
import hydraulic.types.printables.Notice
import org.tinylog.kotlin.Logger
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap

/** Something that prints itself better than its toString does, once it reaches a terminal. */
interface PrettyPrintable {
	fun print(terminal: Terminal, stream: PrintStream)
}

object PrintUtils {
	private val warned = ConcurrentHashMap.newKeySet<String>()
	
	/** Prints [text] as a warning the first time it's given in this run. */
	fun warnOnce(text: String) {
		if (warned.add(text)) printWarning(text)
	}
}

/** Prints [text] as a warning to stderr and the log, pausing the progress display meanwhile. */
fun printWarning(text: String) {
	Logger.warn(text)
	suppressProgressConsoleIO()
	try {
		System.err.println(Notice.Warning(text))
	} finally {
		resumeProgressConsoleIO()
	}
}
