package hydraulic.shell

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.inputStreamWithProgress
import hydraulic.types.progress.Progress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** File operations in a folder, reporting the bytes they copy to [progressTracker]. */
class Shell private constructor(private val dir: Path) : AutoCloseable {
    var progressTracker: Progress.Consumer = IgnoreProgress
        private set

    fun trackProgressWith(tracker: Progress.Consumer) = apply { progressTracker = tracker }

    fun dir() = dir

    operator fun Path.div(other: String): Path = resolve(other)

    fun ls(dir: Path) = dir.listDirectoryEntries().sorted()

    /** Copies [from] to [to], relative to this shell's folder; a [to] ending in / copies into that folder. */
    fun cp(from: Path, to: String) = cp(from, if (to.endsWith("/")) dir / to / from.name else dir / to)

    /** Copies a file, or a folder's contents, to [to]. */
    fun cp(from: Path, to: Path) {
        if (from.isDirectory()) return ls(from).forEach { cp(it, to / it.name) }
        to.toAbsolutePath().parent.createDirectories()
        from.inputStreamWithProgress(progressTracker).use { Files.copy(it, to, REPLACE_EXISTING) }
    }

    override fun close() {}

    companion object {
        fun at(dir: Path) = Shell(dir.createDirectories())
        fun at(dir: String) = at(Path.of(dir))
    }
}
