/*
 * Command-line entry point: main wraps ConveyorCommand in an AppFrameworkInstance, whose run
 * returns the exit code. With no subcommand, the command prints usage, or with --show-log it
 * prints the last run's log. make loads and checks the config file, then gets the named task from
 * a ConveyorBuild whose cache lives under the app's cache folder. A CachedTreeTask's result is
 * copied into the output folder; any other task builds straight into it. The Conveyor object holds
 * the machine sets, the secret config keys and the task names.
 */
package hydraulic.conveyor.app

import dev.hydraulic.types.machines.LibC
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.impl.AppFrameworkInstance
import hydraulic.app.impl.getGlobalTracker
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.rethrowErrors
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.system.exitProcess

object Conveyor {
    /**
     * Each OS expanded to all its CPUs and, for Linux, all libcs: 2 + 2 + 4 = 8 machines.
     */
    val plausibleMachines: Set<Machine> = OperatingSystems.entries.flatMap { Machine.parseAll(it.identifier, true) }.toSet()
    /**
     * Drops windows.aarch64 and both muslc machines, leaving 5 of the 8.
     */
    val supportedMachines: Set<Machine> = plausibleMachines.filterNot { it.toString() == "windows.aarch64" || it.libc == LibC.MUSLC }.toSet()
    val keysToRedact = setOf("app.signing-key", "app.mac.signing-key", "app.windows.signing-key",
        "app.site.s3.secret-access-key", "app.site.github.oauth-token")
    val tasks = listOf("site", "copied-site", "windows-icons", "mac-icons", "linux-icons")

    /** Loads the config in [file] as `make` does, with [passphrase] unlocking an encrypted signing key, and checks its machines. */
    fun loadConfig(file: Path, passphrase: String?): AppConfig {
        val loader = VersionedConfigFileLoader(AppConfig.HIGHEST_SCHEMA_VERSION) { config, origin, level -> AppConfig(config, origin, { passphrase }, level) }
        AppConfig.customizeConfigLoader(loader)
        // Reads machines once, so a problem with them surfaces at load time, passed through
        // rethrowErrors with the file's name.
        return loader.load(file).also { file.toString().rethrowErrors { it.machines } }
    }
}

@Command(name = "conveyor", mixinStandardHelpOptions = true, description = ["Packages desktop apps and builds their download sites."])
class ConveyorCommand(private val framework: AppFrameworkInstance) : Callable<Int> {
    @Option(names = ["--show-log"], description = ["Prints the log of the last run."])
    var showLog = false

    override fun call(): Int {
        val log = framework.app.pathToLogging.resolve("log.latest.txt")
        // print rather than println, because the log text keeps its own line endings.
        if (showLog) print(if (log.exists()) log.readText() else "No log yet.\n") else picocli.CommandLine.usage(this, System.out)
        return 0
    }

    @Command(name = "make", description = ["Makes TASK: one of site, copied-site, windows-icons, mac-icons, linux-icons."])
    fun make(
        @Option(names = ["-f", "--config"], defaultValue = "conveyor.conf", description = ["The config file."]) file: Path,
        @Option(names = ["--passphrase"], description = ["Unlocks an encrypted signing key."]) passphrase: String?,
        @Option(names = ["--output-dir"], defaultValue = "output", description = ["Where the result goes."]) outputDir: Path,
        @Parameters(paramLabel = "TASK") task: String
    ): Int {
        val config = Conveyor.loadConfig(file, passphrase)
        val build = ConveyorBuild(config, framework.app.pathToCache.resolve("tasks"), getGlobalTracker(System.console() != null))
        file.toString().rethrowErrors {
            val buildTask = build.task(task)
            // A task that can't be made is reported as a UserError carrying the reason's message.
            buildTask.taskUnavailability?.let { throw UserError(it.message) }
            // use closes the output Shell even when building throws.
            Shell.at(outputDir).use { output ->
                if (buildTask is CachedTreeTask) output.cp(buildTask.result, output.dir())
                else buildTask.build(output.trackProgressWith(build.progressTracker))
            }
        }
        // Failures leave through exceptions, so success is the only path that reaches here.
        return 0
    }
}

fun main(args: Array<String>) {
    val framework = AppFrameworkInstance(AppFrameworkInstance.App(AppFrameworkInstance.ApplicationMetadata("conveyor")))
    // run has already shut logging down by the time exitProcess ends the JVM with its code.
    exitProcess(framework.run(ConveyorCommand(framework), args))
}
