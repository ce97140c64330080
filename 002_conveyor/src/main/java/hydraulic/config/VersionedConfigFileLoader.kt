package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigResolveOptions
import hydraulic.conveyor.config.views.rethrowErrors
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import kotlin.io.path.exists

/**
 * Loads a config file whose [schemaVersionKey] says which keys it may use, and builds its view with
 * [factory] from the user's config, its origin and that level.
 */
class VersionedConfigFileLoader<T : BaseConfigView>(
    private val highestSchemaVersion: Int,
    private val factory: (Config, ConfigOrigin, Int) -> T
) {
    /** Keys whose values never reach the log. */
    val keysToRedact = mutableSetOf<String>()
    /** Keys left out of the logged config, as noise. */
    val unimportantKeys = mutableSetOf<String>()
    var schemaVersionKey: String? = null
    /** Given the user's own config and its level, returns the keys it uses that need a higher level, by level. */
    var checkForNewKeysCallback: ((Config, Int) -> Map<Int, Set<String>>)? = null

    fun load(file: Path): T {
        if (!file.exists()) throw ExtendedNoSuchFileException(file, "the config file")
        return file.toString().rethrowErrors { load(ConfigFactory.parseFile(file.toFile())) }
    }

    fun load(userConfig: Config): T = userConfig.origin().filename().rethrowErrors {
        val partial = userConfig.resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))
        val level = schemaVersionKey?.takeIf { partial.hasPath(it) }?.let { partial.getInt(it) } ?: 1
        if (level > highestSchemaVersion)
            throw UserError("Your config asks for $schemaVersionKey = $level, but this version supports up to $highestSchemaVersion. Please upgrade.")
        val newKeys = checkForNewKeysCallback?.invoke(partial, level).orEmpty()
        if (newKeys.isNotEmpty()) throw UserError("These keys need a higher $schemaVersionKey than $level:\n" +
                newKeys.flatMap { (keyLevel, keys) -> keys.map { "$it (level $keyLevel)" } }.bulletedList())
        factory(userConfig, userConfig.origin(), level).also { view ->
            val logged = (keysToRedact + unimportantKeys).fold(view.resolved) { config, key -> config.withoutPath(key) }
            Logger.info { "Config:\n" + logged.root().render(ConfigRenderOptions.concise().setFormatted(true)) }
        }
    }
}
