package hydraulic.utils.text

/** A dotted version such as 10.13.6, ordered part by part as numbers. */
class ComparableVersion(private val text: String) : Comparable<ComparableVersion> {
    private val parts = text.split('.').map { it.toIntOrNull() ?: 0 }

    override fun compareTo(other: ComparableVersion) = (0 until maxOf(parts.size, other.parts.size))
        .map { parts.getOrElse(it) { 0 }.compareTo(other.parts.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0

    override fun toString() = text
}
