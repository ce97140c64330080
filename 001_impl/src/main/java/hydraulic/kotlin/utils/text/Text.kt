package hydraulic.kotlin.utils.text

enum class CasingStyle(val separator: String, val word: (String) -> String) {
	/** "Illegal State" */
	NATURAL_TITLE_CASE(" ", { word -> word.replaceFirstChar { it.uppercase() } }),
	/** "base-url" */
	KEBAB_CASE("-", { it.lowercase() })
}

private val wordBoundary = Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[\\s_-]+")

/** Splits this text into words where the case changes or a run of capitals ends, and joins them in [style]. */
fun String.toCasingStyle(style: CasingStyle) =
	split(wordBoundary).filter { it.isNotEmpty() }.joinToString(style.separator) { style.word(it) }

/** Expands brace alternatives, nested or empty: "a{b,c{d,}}" gives "ab", "acd" and "ac". */
fun braceExpand(pattern: String): List<String> {
	val open = pattern.indexOf('{').takeIf { it >= 0 } ?: return listOf(pattern)
	val alternatives = ArrayList<String>()
	var depth = 0
	var start = open + 1
	for (i in open until pattern.length) when (pattern[i]) {
		'{' -> depth++
		',' -> if (depth == 1) {
			alternatives += pattern.substring(start, i)
			start = i + 1
		}
		'}' -> if (--depth == 0) {
			alternatives += pattern.substring(start, i)
			return alternatives.flatMap { braceExpand(pattern.substring(0, open) + it + pattern.substring(i + 1)) }
		}
	}
	throw IllegalArgumentException("Unbalanced braces in $pattern")
}

fun Iterable<*>.bulletedList() = joinToString("\n") { " \u2022 $it" }
