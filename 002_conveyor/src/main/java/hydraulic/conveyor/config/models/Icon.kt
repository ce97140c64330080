package hydraulic.conveyor.config.models

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** A rendered icon file: `icon-<size>.png`, or `icon.svg` with no size. */
data class Icon(val path: Path, val size: Int?) {
    companion object {
        fun loadFrom(dir: Path) = dir.listDirectoryEntries("icon*.{png,svg}").sorted()
            .map { Icon(it, Regex("icon-(\\d+)\\.png").matchEntire(it.name)?.groupValues?.get(1)?.toInt()) }
    }
}
