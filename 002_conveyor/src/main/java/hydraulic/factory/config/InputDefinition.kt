package hydraulic.factory.config

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import java.nio.file.Path

/**
 * Files to put into a package: a path or glob ([from]), optionally under another name or folder
 * ([to]), relative to the folder of the config file.
 */
class InputDefinition(val from: String, val to: String?, val baseDir: Path) {
    companion object {
        /** Reads `"path"` or `{ from = path, to = name }`. */
        fun of(value: ConfigValue, origin: ConfigOrigin): InputDefinition {
            val baseDir = origin.filename()?.let { Path.of(it).toAbsolutePath().parent } ?: Path.of("").toAbsolutePath()
            return if (value is ConfigObject) InputDefinition(value.toConfig().getString("from"),
                value.toConfig().takeIf { it.hasPath("to") }?.getString("to"), baseDir)
            else InputDefinition(value.unwrapped().toString(), null, baseDir)
        }
    }
}
