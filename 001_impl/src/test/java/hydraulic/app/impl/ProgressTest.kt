/*
 * Checks the global tracker. It stays the same object until closeGlobalProgressTracker replaces
 * it. Suppression calls nest, so the screen stays silent until each one is resumed. Reports still
 * reach the log while the screen is silent.
 */
package hydraulic.app.impl

import hydraulic.progress.ProgressReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.io.path.readText

class ProgressTest {
	@Test
	fun `reports reach the log while the screen is suppressed, and suppression nests`() {
		val app = AppFrameworkInstance(AppFrameworkInstance.App(AppFrameworkInstance.ApplicationMetadata("progress-test")))
		val screen = ByteArrayOutputStream()
		// The screen buffer captures what the tracker prints to standard output.
		System.setOut(PrintStream(screen, true))
		val tracker = getGlobalTracker(true)
		assertSame(tracker, getGlobalTracker(true))
		
		suppressProgressConsoleIO()
		suppressProgressConsoleIO()
		tracker.accept(ProgressReport("Packing", 0, 10))
		resumeProgressConsoleIO()
		// One suppression is still open here, so Signing reaches only the log.
		tracker.accept(ProgressReport("Signing", 0, 10))
		assertEquals("", screen.toString())
		assertTrue(app.app.pathToLogging.resolve("log.latest.txt").readText().contains("Signing ..."))
		
		resumeProgressConsoleIO()
		// A completed amount of 20 out of 10 still counts as done.
		tracker.accept(ProgressReport("Packing", 20, 10))
		assertEquals("Packing ...\nPacking: done\n", screen.toString())
		// Resuming more times than suppressed must throw.
		assertThrows<IllegalStateException> { resumeProgressConsoleIO() }
		
		closeGlobalProgressTracker()
		assertNotSame(tracker, getGlobalTracker(true))
	}
}
