/*
 * Builds the final app config in two resolves. The first is lenient, over the defaults, and only
 * reads what the user set. The second is full, after the derived values are placed between the
 * user's config and the defaults. A user value therefore always beats a derived one, and a derived
 * value beats a default.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigResolveOptions
import hydraulic.config.ConfigAssembler
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

/**
 * Lays the user's config over the defaults, and fills in what can be derived: fsname and version
 * from the first input's file name (`cool-product-1.2.zip`), then the display name, reverse-DNS
 * name and version quad from those.
 */
class AppConfigAssembler(private val origin: ConfigOrigin, private val compatibilityLevel: Int) : ConfigAssembler {
    override fun assemble(config: Config): Config {
        val defaults = ConfigFactory.parseResources("conveyor-defaults.conf")
        // Allowing unresolved substitutions lets references to keys that are only derived later
        // stay open instead of failing this first pass.
        val partial = config.withFallback(defaults).resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))
        // Null when the key is missing, unresolved or not a string, since getString throws in each
        // case.
        fun value(key: String) = runCatching { partial.getString(key) }.getOrNull()
        val derived = HashMap<String, String>()
        val firstInput = if (partial.hasPath("app.inputs")) partial.getList("app.inputs").firstOrNull() else null
        // Only the first input's file name is used. For "dist/cool-product-1.2.zip" the name is
        // "cool-product-1.2.zip", giving fsname "cool-product" and version "1.2"; "tool.tar.gz"
        // gives fsname "tool" and no version.
        firstInput?.let { InputDefinition.of(it, origin).from.substringAfterLast('/') }?.let { file ->
            val match = Regex("(.+?)(?:-(\\d[\\w.]*?))?(\\.(zip|tar|gz|tgz|jar|exe|dmg|app))*").matchEntire(file)
            derived["app.fsname"] = match?.groupValues?.get(1) ?: file
            // An absent version group comes back as an empty string, so it is skipped rather than
            // stored.
            match?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.let { derived["app.version"] = it }
        }
        // Values the user set win over the ones derived from the input name.
        val fsname = value("app.fsname") ?: derived["app.fsname"]
        val version = value("app.version") ?: derived["app.version"]
        if (fsname != null) {
            derived["app.display-name"] = fsname.toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
            value("app.site.base-url")?.let { url ->
                val host = siteURI(url).host ?: ""
                // The host parts are reversed, then fsname is appended, and empty parts are
                // dropped. Host "a.b.c" with fsname "cool-product" gives "c.b.a.cool-product";
                // with no host it is just the fsname.
                derived["app.rdns-name"] = (host.split('.').reversed() + fsname).filter { it.isNotEmpty() }.joinToString(".")
            }
        }
        if (version != null)
            derived["app.version-quad"] = (version.split('.', '-').map { it.toIntOrNull() ?: 0 } + List(4) { 0 }).take(4).joinToString(".")
        // Here the resolve is strict, so anything still unresolved fails.
        return config.withFallback(ConfigFactory.parseMap(derived)).withFallback(defaults).resolve()
    }
}
