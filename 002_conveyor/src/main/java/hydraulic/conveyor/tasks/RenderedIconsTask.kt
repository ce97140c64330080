package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.views.AppConfig

/** The shape of a generated icon, as the icon generator's option names it. */
enum class IconStyle(val option: String) { SQUARE("square"), ROUNDED("rounded"), CIRCLE("circle") }

/** The icons of `app.<configSection>.icons`, rendered in [style]. */
class RenderedIconsTask(build: ConveyorBuild, style: IconStyle, appConfig: AppConfig, configSection: String) :
    AbstractRenderedIconsTask(build, style, appConfig, configSection)
