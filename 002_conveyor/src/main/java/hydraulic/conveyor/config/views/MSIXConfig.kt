/*
 * Exposes MSIX packaging settings as typed properties, each delegated to a helper (req, opt, optOr
 * or optAndConvert) that reads from the Typesafe Config passed in, with a nested Virtualization
 * view for one sub-object.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import dev.hydraulic.types.machines.CPUArchitecture

class MSIXConfig(config: Config) {
    /**
     * The string is uppercased before Enum.valueOf, so lowercase config values can match
     * constants; a name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    val cpu: CPUArchitecture? by optAndConvert(config) { it: String -> CPUArchitecture.valueOf(it.uppercase()) }
    val identityName: String by req(config)
    val versionQuad: String by req(config)

    val displayName: String by req(config)
    val description: String? by opt(config)
    val vendor: String? by opt(config)

    val minVersion: String by req(config)
    val maxVersionTested: String by req(config)
    val languages: Set<String> by req(config)
    val capabilities: Set<String> by req(config)
    val extensionsXML: String? by opt(config)
    val additionalPropertiesXML: String? by opt(config)

    class Virtualization(obj: Config) {
        // optOr receives an empty list as its fallback value.
        val excludedDirectories: List<String> by optOr(obj, emptyList<String>())
    }

    val virtualization: Virtualization? by opt(config)
    val backgroundColor: String by req(config)
    val codePage: String by req(config)
    val mimeTypes: Config by req(config)
    val namespaces: Map<String, String> by req(config)
    val ignorableNamespaces: List<String> by req(config)
    val content: String? by opt(config)
    val dependencies: String by optOr(config, "")
}
