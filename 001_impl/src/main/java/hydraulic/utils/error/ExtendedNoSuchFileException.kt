package hydraulic.utils.error

import hydraulic.kotlin.utils.text.bulletedList
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** A missing file, with why it was needed and what lies in the nearest folder that does exist. */
class ExtendedNoSuchFileException(val path: Path, val justification: String) : NoSuchFileException(path.toString()) {
	/** The listing of the nearest folder goes into [message], and so the log, only inside these. */
	var parentsInWhichContentsLoggingIsOK: Set<Path> = emptySet()
	
	private val absolutePath = path.toAbsolutePath().normalize()
	private val nearestParent: Path = generateSequence(absolutePath.parent) { it.parent }.firstOrNull { it.isDirectory() } ?: absolutePath.root
	private val entries get() = nearestParent.listDirectoryEntries().map { it.name }.sorted()
	
	val messagePlusJustification get() = "$path ($justification)"
	val descriptionOfRelativePath: String
		get() = Path.of("").toAbsolutePath().relativize(nearestParent).toString().ifEmpty { "the current directory" }
	val contentsOfNearestParent: String get() = entries.bulletedList()
	
	/** The entry of the nearest folder whose name is closest to the first missing name, if any. */
	val mostSimilarFileName: String?
		get() {
			val missing = nearestParent.relativize(absolutePath).first().name
			return entries.minByOrNull { editDistance(it, missing) }
		}
	
	override val message: String
		get() = if (parentsInWhichContentsLoggingIsOK.any { nearestParent.startsWith(it.toAbsolutePath()) })
			"$messagePlusJustification\nContents of $descriptionOfRelativePath:\n$contentsOfNearestParent"
		else messagePlusJustification
	
	private fun editDistance(a: String, b: String): Int {
		var previous = IntArray(b.length + 1) { it }
		for (i in a.indices) {
			val current = IntArray(b.length + 1).also { it[0] = i + 1 }
			for (j in b.indices)
				current[j + 1] = minOf(previous[j + 1] + 1, current[j] + 1, previous[j] + if (a[i] == b[j]) 0 else 1)
			previous = current
		}
		return previous[b.length]
	}
}
