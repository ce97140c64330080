package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigProperty
import hydraulic.config.ConfigReaders
import hydraulic.config.convertValue
import hydraulic.factory.config.InputDefinition
import hydraulic.utils.error.UserError
import kotlin.properties.ReadOnlyProperty

// Delegates for config views: each reads the kebab-case form of the property's name from the config.

inline fun <reified T> Config.req(): ReadOnlyProperty<Any?, T> = ConfigProperty { ConfigReaders.read<T>(this, it) ?: throw ConfigException.Missing(it) }
inline fun <reified T> Config.opt(): ReadOnlyProperty<Any?, T?> = ConfigProperty { ConfigReaders.read<T>(this, it) }
inline fun <reified T> Config.optOr(default: T): ReadOnlyProperty<Any?, T> = ConfigProperty { ConfigReaders.read<T>(this, it) ?: default }

inline fun <reified A, T> Config.reqAndConvert(noinline convert: (A) -> T): ReadOnlyProperty<Any?, T> =
    ConfigProperty { convertValue(it, ConfigReaders.read<A>(this, it) ?: throw ConfigException.Missing(it), convert) }

inline fun <reified A, T> Config.optAndConvert(noinline convert: (A) -> T): ReadOnlyProperty<Any?, T?> =
    ConfigProperty { key -> ConfigReaders.read<A>(this, key)?.let { convertValue(key, it, convert) } }

inline fun <reified A, T> Config.optAndConvertOr(default: T, noinline convert: (A) -> T): ReadOnlyProperty<Any?, T> =
    ConfigProperty { key -> ConfigReaders.read<A>(this, key)?.let { convertValue(key, it, convert) } ?: default }

@JvmName("reqIn") inline fun <reified T> req(config: Config) = config.req<T>()
@JvmName("optIn") inline fun <reified T> opt(config: Config) = config.opt<T>()
@JvmName("optOrIn") inline fun <reified T> optOr(config: Config, default: T) = config.optOr(default)
@JvmName("optAndConvertIn") inline fun <reified A, T> optAndConvert(config: Config, noinline convert: (A) -> T) = config.optAndConvert(convert)

/** Runs [block], turning a config problem into a [UserError] that names the config file (this). */
inline fun <T> String?.rethrowErrors(block: () -> T): T = try {
    block()
} catch (e: ConfigException) {
    throw UserError("There's a problem with your config${this?.let { " in $it" } ?: ""}: ${e.message}", e)
}

/** Rejects `app.app`, the sign of an `app { }` block pasted inside another. */
fun Config.copyPasteErrorCheck(prefix: String) {
    if (hasPath(prefix))
        throw UserError("Your config has a key $prefix.$prefix. Did you paste a '$prefix { }' block inside another one?")
}

/** The inputs for [machine] from `inputs`, `<os>.inputs`, `<os>.<cpu>.inputs` and `<os>.<cpu>.<libc>.inputs`, or null when none is set. */
fun Config.inputsFor(machine: Machine, origin: ConfigOrigin): List<InputDefinition>? {
    val parts = machine.toString().split(".")
    val keys = (0..parts.size).map { (parts.take(it) + "inputs").joinToString(".") }.filter { hasPath(it) }
    return if (keys.isEmpty()) null else keys.flatMap { getList(it) }.map { InputDefinition.of(it, origin) }
}
