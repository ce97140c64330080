package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import java.nio.file.Path
import kotlin.io.path.createDirectories

/** A task whose result is a folder, built once per run into a folder named from its class, [version] and [getCacheKey]. */
abstract class CachedTreeTask(val build: Build, private val version: Int) : BuildTask {
    open fun getCacheKey(): String = ""

    val result: Path by lazy {
        val dir = build.cacheDir.resolve("${javaClass.simpleName}-$version-${Integer.toHexString(getCacheKey().hashCode())}")
        dir.toFile().deleteRecursively()
        Shell.at(dir).use { build(it.trackProgressWith(build.progressTracker)) }
        dir
    }
}
