package hydraulic.factory.config

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.config.folder
import hydraulic.kotlin.utils.filesUnder
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.name

/**
 * Files to put into a package: a path or glob ([from]), optionally under another name or folder
 * ([to]), relative to the folder of the config file.
 */
class InputDefinition(val from: String, val to: String?, val baseDir: Path) {
    /** The files selected, each with its path in the package. A missing path is an error; a glob may match nothing. */
    fun resolve(): List<Pair<Path, String>> {
        if (from.none { it in "*?[{" }) {
            val file = baseDir.resolve(from)
            if (!file.exists()) throw ExtendedNoSuchFileException(file, "an input named in the config")
            return listOf(file to (to ?: file.name))
        }
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$from")
        return baseDir.filesUnder().filter { matcher.matches(baseDir.relativize(it)) }
            .map { it to (to?.let { dir -> "$dir/${it.name}" } ?: it.name) }
    }

    companion object {
        /** Reads `"path"` or `{ from = path, to = name }`. */
        fun of(value: ConfigValue, origin: ConfigOrigin): InputDefinition {
            val baseDir = origin.folder()
            return if (value is ConfigObject) InputDefinition(value.toConfig().getString("from"),
                value.toConfig().takeIf { it.hasPath("to") }?.getString("to"), baseDir)
            else InputDefinition(value.unwrapped().toString(), null, baseDir)
        }
    }
}
