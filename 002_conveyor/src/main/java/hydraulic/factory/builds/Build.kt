package hydraulic.factory.builds

import hydraulic.types.progress.Progress
import java.nio.file.Path

/** One run of the program: where its tasks keep their results, and where they report progress. */
open class Build(val cacheDir: Path, val progressTracker: Progress.Consumer)

/** Something that describes itself in a few lines for the log. */
interface Summarizable {
    fun summarize(): String
}
