/*
 * Formats a throwable for the console. print picks a styled form for interactive terminals and
 * plain text otherwise, while toString always gives the plain form, which is what ExceptionHandler
 * writes to stderr. Both forms first try printNonCrashingError for user errors and missing-file
 * exceptions. Anything else is treated as a crash and shown with a bug-report pointer and the log
 * file path; the styled form lists the causes, and the plain form prints the full stack trace.
 */
package hydraulic.app.impl

import com.github.ajalt.mordant.rendering.TextStyle
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.rendering.Whitespace
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrettyPrintable
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.types.printables.Notice
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.PrintStream
import java.net.URI
import java.nio.file.Path
import kotlin.math.max

internal class RenderableException(
	/** The root throwable. If there are causes to it, they will be used
	 * - [UserError] instances will be prettified and their causes printed */
	val exception: Throwable,
	/** URI to where one could possibly send a bug report to formally */
	private val bugSubmissionURL: URI?,
	private val pathToLogFile: Path) : PrettyPrintable {
	
	override fun print(terminal: Terminal, stream: PrintStream) {
		if (terminal.info.interactive) {
			prettyError(exception, terminal, stream)
		} else {
			uglyError(exception, stream)
		}
	}
	
	/**
	 * Renders the plain form into an in-memory buffer and decodes it with the platform default
	 * charset.
	 */
	override fun toString() = ByteArrayOutputStream().also {
		uglyError(exception, PrintStream(it))
	}.toString()
	
	private fun prettyError(ex: Throwable, t: Terminal, stream: PrintStream) {
		// Refreshes the size so the width used by prettyPrint matches the current terminal.
		t.info.updateTerminalSize()
		if (printNonCrashingError(ex, stream)) {
			// Only UserError gets its causes listed; missing-file exceptions stop after their
			// notice.
			if (ex is UserError) printExceptionCauses(ex) { prettyPrint(it, t, t.theme.warning, stream) }
		} else {
			stream.println(Notice.Error("Internal error: ${TextStyles.bold(ex.betterExceptionMessage())}"))
			
			printExceptionCauses(ex) { prettyPrint(it, t, t.theme.danger, stream) }
			
			// The hyperlink target keeps the full URL, including any mailto: scheme, while the
			// visible text drops that prefix.
			val sendToPart = if (bugSubmissionURL != null) {
				"to " + TextStyles.hyperlink(bugSubmissionURL.toString())(bugSubmissionURL.toString().removePrefix("mailto:")) + " "
			} else ""
			
			stream.print(t.render(t.theme.info("""
				|The application has crashed. Use --show-log for details.
				|
				|Please submit a bug report ${sendToPart}with the log file below:
				|$pathToLogFile
				""".trimMargin())))
		}
	}
	
	private fun uglyError(ex: Throwable, stream: PrintStream) {
		if (printNonCrashingError(ex, stream)) {
			if (ex is UserError) printExceptionCauses(ex) { stream.println(it) }
		} else {
			val sendToPart = if (bugSubmissionURL != null) {
				"Please submit a bug report to " + bugSubmissionURL.toString().removePrefix("mailto:") + ". "
			} else ""
			
			stream.println("Internal error. $sendToPart\nFull log can be found in $pathToLogFile")
			// The plain form shows the whole trace, causes included, instead of listing causes one
			// by one.
			stream.print(ex.stackTraceToString())
		}
	}
	
	companion object {
		
		/** Prints a fairly pretty error message to [err], but only if [ex] is an expected
		 * non-crashing exception (a user error or a missing file).
		 *
		 * @return true if the exception was handled and fairly human-readable data was printed,
		 * false otherwise */
		private fun printNonCrashingError(ex: Throwable, err: PrintStream): Boolean {
			// Branches are tried in order, so an ExtendedNoSuchFileException gets the detailed
			// listing even if it also matches a later file-not-found case.
			when (ex) {
				is UserError -> err.println(Notice.Error(ex.prettyMessage))
				is ExtendedNoSuchFileException -> {
					err.println(Notice.Error("File not found: ${ex.messagePlusJustification}"))
					err.println()
					err.println("Contents of ${ex.descriptionOfRelativePath}:")
					err.println(ex.contentsOfNearestParent)
					val mostSimilarFileName = ex.mostSimilarFileName
					if (mostSimilarFileName != null) {
						err.println()
						err.println(MimeTypedString.markdown("Did you mean **$mostSimilarFileName**?"))
					}
				}
				is FileNotFoundException, is java.nio.file.NoSuchFileException ->
					err.println(Notice.Error("File not found: ${ex.message}"))
				is kotlin.io.NoSuchFileException -> err.println(Notice.Error(
					"File not found: ${ex.message ?: ex.file.toString()}"))
				else -> return false
			}
			return true
		}
		
		internal fun prettyPrint(msg: String, t: Terminal, style: TextStyle, stream: PrintStream) {
			// Width is at least 120 columns, so on an 80-column terminal the text is still wrapped
			// at 120.
			stream.println(t.render(
				style(msg), Whitespace.PRE_WRAP, width = max(120, t.info.width)))
		}
		
		
		private fun printExceptionCauses(ex: Throwable, render: (String) -> Unit) {
			// Bullets are added only when there are at least two causes; a single cause is printed
			// bare.
			val multiLinePointer = (ex.cause?.cause != null)
			var lastMessage: String? = ex.message
			var cause: Throwable? = ex.cause
			
			while (cause != null) {
				// A cause whose message repeats the last one shown is skipped, starting from ex's
				// own message. Wrappers that copy their cause's message therefore appear only
				// once.
				if (cause.message != lastMessage) {
					render(cause.betterExceptionMessage().let {
						if (multiLinePointer) " \u2022 $it" else it
					})
					lastMessage = cause.message
				}
				cause = cause.cause
			}
		}
		
		private fun Throwable.betterExceptionMessage(): String {
			// A class named exactly Exception, or an anonymous class, gives a blank name, so only
			// the message is shown, or the unknown-error text if the message is blank too.
			val exceptionName = javaClass.simpleName.removeSuffix("Exception")
				.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
			
			val exceptionMessage = this.localizedMessage ?: this.message ?: ""
			
			return when {
				exceptionName.isBlank() && exceptionMessage.isNotBlank() -> exceptionMessage
				exceptionName.isBlank() && exceptionMessage.isBlank() -> "An unknown error occurred"
				exceptionMessage.isNotBlank() -> "$exceptionName: $exceptionMessage"
				else -> "Error: $exceptionName"
			}
		}
	}
	
}
