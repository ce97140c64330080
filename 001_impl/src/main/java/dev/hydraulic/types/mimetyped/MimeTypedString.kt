package dev.hydraulic.types.mimetyped

import com.github.ajalt.mordant.markdown.Markdown
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.printables.PrettyPrintable
import java.io.PrintStream

/** Text tagged with its MIME type: plain as a string, rendered as its type on a terminal. */
class MimeTypedString(val mimeType: String, val text: String) : PrettyPrintable {
	override fun print(terminal: Terminal, stream: PrintStream) =
		stream.println(if (mimeType == MARKDOWN) terminal.render(Markdown(text)) else text)
	
	override fun toString() = text
	
	companion object {
		const val MARKDOWN = "text/markdown"
		
		fun markdown(text: String) = MimeTypedString(MARKDOWN, text)
	}
}
