/*
 * Runs FailingCommand in a separate JVM through AppFrameworkInstance and checks the exit code,
 * stderr and log file for each kind of failure. The top-level main is the child's entry point. run
 * starts the child with user.home pointed at the temporary folder, so the log lands under
 * dir/.cache/failing/logs. It also starts the child in that folder, so a missing-file report lists
 * it. A user error and a missing file should exit 2 with no crash report. Any other exception
 * should exit 1 and name the log.
 */
package hydraulic.app.impl

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.createFile
import kotlin.io.path.readText
import kotlin.system.exitProcess

@CommandLine.Command(name = "failing")
class FailingCommand : Callable<Int> {
	@CommandLine.Parameters
	lateinit var kind: String
	
	/**
	 * Any value other than user or missing throws a plain IllegalStateException, standing for a
	 * crash.
	 */
	override fun call(): Int = when (kind) {
		"user" -> throw UserError("Bad settings", IllegalStateException("the cause"))
		"missing" -> throw ExtendedNoSuchFileException(Path.of("app.cnf"), "the config file")
		else -> throw IllegalStateException("boom")
	}
}

fun main(args: Array<String>) {
	exitProcess(AppFrameworkInstance(AppFrameworkInstance.App(AppFrameworkInstance.ApplicationMetadata("failing"))).run(FailingCommand(), args))
}

class ErrorReportingTest {
	@TempDir
	lateinit var dir: Path
	
	private fun run(kind: String): Pair<Int, String> {
		// ErrorReportingTestKt is the class Kotlin generates for this file's top-level main.
		// Stdout is discarded, and stderr is read to its end before waitFor.
		val process = ProcessBuilder("java", "-Duser.home=$dir", "-cp", System.getProperty("java.class.path"),
			"hydraulic.app.impl.ErrorReportingTestKt", kind).directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
		val output = process.errorStream.reader().readText()
		return process.waitFor() to output
	}
	
	private val log get() = dir.resolve(".cache/failing/logs/log.latest.txt").readText()
	
	@Test
	fun `user errors and missing files exit 2 and crashes exit 1 naming the log`() {
		val (userCode, userOutput) = run("user")
		assertEquals(2, userCode)
		assertTrue(userOutput.contains("Error: Bad settings\nIllegal State: the cause"), userOutput)
		assertFalse(userOutput.contains("Internal error"))
		assertTrue(log.contains("Bad settings"))
		
		// The missing app.cnf is one edit away from app.conf, so app.conf is expected as the
		// suggestion. It is also expected in the sorted listing after .cache.
		dir.resolve("app.conf").createFile()
		val (missingCode, missingOutput) = run("missing")
		assertEquals(2, missingCode)
		assertTrue(missingOutput.contains("Error: File not found: app.cnf (the config file)"), missingOutput)
		assertTrue(missingOutput.contains("Contents of the current directory:\n \u2022 .cache\n \u2022 app.conf"), missingOutput)
		assertTrue(missingOutput.contains("Did you mean app.conf?"), missingOutput)
		
		val (crashCode, crashOutput) = run("crash")
		assertEquals(1, crashCode)
		assertTrue(crashOutput.contains("Internal error."), crashOutput)
		// The crash report must give the log's full path.
		assertTrue(crashOutput.contains(dir.resolve(".cache/failing/logs/log.latest.txt").toString()))
		assertTrue(log.contains("IllegalStateException: boom"), log)
		assertTrue(log.contains("Exit code 1"), log)
	}
}
