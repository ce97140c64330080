package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import hydraulic.conveyor.config.views.opt
import hydraulic.conveyor.config.views.optOr
import hydraulic.conveyor.config.views.req
import hydraulic.conveyor.config.views.reqAndConvert
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Builds the whole config from what the user wrote, e.g. by adding defaults and derived values, and resolves it. */
fun interface ConfigAssembler {
    fun assemble(config: Config): Config
}

/**
 * A typed view of the subtree at [path] of the assembled config. Properties delegate to [req], [opt]
 * and friends, which read the kebab-case form of the property's name on first use.
 */
open class BaseConfigView(initialConfig: Config, path: String, val initialOrigin: ConfigOrigin, assembler: ConfigAssembler) {
    val resolved: Config = assembler.assemble(initialConfig)
    val config: Config = resolved.getConfig(path)

    protected inline fun <reified T> req() = config.req<T>()
    protected inline fun <reified T> opt() = config.opt<T>()
    protected inline fun <reified T> optOr(default: T) = config.optOr(default)
    protected inline fun <reified A, T> reqAndConvert(noinline convert: (A) -> T) = config.reqAndConvert(convert)
}

/** A config value read on first use under the kebab-case form of the property's name, then kept. */
class ConfigProperty<T>(private val read: (key: String) -> T) : ReadOnlyProperty<Any?, T> {
    private var value: Lazy<T>? = null

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        (value ?: lazyOf(read(property.name.toCasingStyle(CasingStyle.KEBAB_CASE))).also { value = it }).value
}

/** Passes [value] of [key] through [convert]; a failure other than a [UserError] becomes a [ConfigException.BadValue]. */
fun <A, T> convertValue(key: String, value: A, convert: (A) -> T): T = try {
    convert(value)
} catch (e: UserError) {
    throw e
} catch (e: Exception) {
    throw ConfigException.BadValue(key, e.message ?: e.toString(), e)
}

/** The folder of the file this origin names, or the current folder. */
fun ConfigOrigin.folder(): Path = filename()?.let { Path.of(it).toAbsolutePath().parent } ?: Path.of("").toAbsolutePath()

/** The file named at [key], relative to the folder of the config file that set it. */
fun Config.getFilePath(key: String): Path {
    return getValue(key).origin().folder().resolve(getString(key)).also {
        if (!it.exists()) throw ExtendedNoSuchFileException(it, "named by the config key $key")
    }
}
