/*
 * Labels text as an error or a warning; its string form is "Kind: text".
 */
package hydraulic.types.printables

sealed class Notice(private val kind: String, val text: String) {
	class Error(text: String) : Notice("Error", text)
	class Warning(text: String) : Notice("Warning", text)
	
	override fun toString() = "$kind: $text"
}
