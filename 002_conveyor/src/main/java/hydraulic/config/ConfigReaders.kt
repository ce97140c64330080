package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import java.net.URI
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ConfigReaders {
    /** Reads [path] as a [T], or null when it's absent or null. */
    inline fun <reified T> read(config: Config, path: String): T? = read(config, path, typeOf<T>()) as T?

    /**
     * Reads strings, ints, booleans, enums by name, URIs, configs, lists, sets and maps of these,
     * and any class with a constructor that takes a [Config].
     */
    fun read(config: Config, path: String, type: KType): Any? {
        if (!config.hasPath(path)) return null
        val elementType = { i: Int -> type.arguments[i].type!! }
        return when (val cls = type.classifier as KClass<*>) {
            String::class -> config.getString(path)
            Int::class -> config.getInt(path)
            Boolean::class -> config.getBoolean(path)
            Config::class -> config.getConfig(path)
            URI::class -> URI(config.getString(path))
            List::class -> config.getList(path).map { read(it.atKey("v"), "v", elementType(0)) }
            Set::class -> config.getList(path).map { read(it.atKey("v"), "v", elementType(0)) }.toSet()
            Map::class -> config.getObject(path).mapValues { read(it.value.atKey("v"), "v", elementType(1)) }
            else -> if (cls.java.isEnum) {
                val name = config.getString(path)
                cls.java.enumConstants.firstOrNull { (it as Enum<*>).name.equals(name, ignoreCase = true) }
                    ?: throw ConfigException.BadValue(path, "'$name' isn't one of ${cls.java.enumConstants.joinToString()}")
            } else cls.java.getConstructor(Config::class.java).newInstance(config.getConfig(path))
        }
    }
}
