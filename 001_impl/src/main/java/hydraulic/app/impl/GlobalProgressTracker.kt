package hydraulic.app.impl

import hydraulic.progress.IgnoreProgress
import hydraulic.progress.PlainParallelTaskTracker
import hydraulic.progress.ProgressConsumerInvoker
import hydraulic.progress.ProgressConsumerResetter
import hydraulic.progress.ProgressFixup
import hydraulic.progress.ProgressLogger
import hydraulic.progress.TerminalProgressTracker
import hydraulic.types.progress.Progress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * This one lock guards creation and clearing of the singleton and each suppress or resume
 * transition.
 */
internal val lock = ReentrantLock()

private var _tracker: GlobalProgressTracker? = null

/** Returns the application-wide progress consumer, creating it on first use.
 * Progress reports from all threads go through this single instance. */
fun getGlobalTracker(stdOutIsForHumans: Boolean): Progress.Consumer {
	lock.withLock {
		if (_tracker == null) _tracker = GlobalProgressTracker(stdOutIsForHumans)
		return _tracker!!
	}
}

private val suppressCounter = AtomicInteger(0)

/** Stops console IO for progress consumer until [resumeProgressConsoleIO] is called. */
fun suppressProgressConsoleIO() {
	lock.withLock {
		// Suppression nests. Only the first call stops the animation, and only the matching final
		// resume restarts it.
		if (suppressCounter.getAndIncrement() == 0) {
			_tracker?.terminalTracker?.stopAnimation()
		}
	}
}

fun resumeProgressConsoleIO() {
	lock.withLock {
		// Resuming more often than suppressing fails this check with IllegalStateException.
		val i = suppressCounter.decrementAndGet().also { check(it >= 0) }
		if (i == 0) {
			_tracker?.terminalTracker?.resumeAnimation()
		}
	}
	
}

/** Closes the global progress tracker, if one exists */
fun closeGlobalProgressTracker() {
	lock.withLock {
		_tracker?.close()
	}
}

private class GlobalProgressTracker(
	stdOutIsForHumans: Boolean): Progress.Consumer, AutoCloseable {
	
	var terminalTracker: TerminalProgressTracker? = null
	
	val tracker: Progress.Consumer = when {
		TerminalAccess.fancy -> ProgressConsumerInvoker.wrap(ProgressConsumerResetter {
			// The terminal tracker is built lazily, possibly after suppression began. It then
			// starts already stopped so the console stays quiet.
			terminalTracker = TerminalProgressTracker(TerminalAccess.terminal)
			// If we make the progress consumer later than when the call to suppress first
			// occurred, it needs to be suppressed as well
			if (suppressCounter.get() > 0) terminalTracker!!.stopAnimation()
			terminalTracker!!
		})
		stdOutIsForHumans -> PlainParallelTaskTracker()
		else -> IgnoreProgress
	}
	
	val log = ProgressConsumerResetter {
		ProgressLogger()
	}
	
	/**
	 * The log receives every report, even while suppressed. The visible tracker receives reports
	 * only when the counter is zero.
	 */
	val splitter = Progress.Consumer { report ->
		// inject into log before suppress filtering
		log.accept(report)
		
		if (suppressCounter.get() == 0) {
			tracker.accept(report)
		}
	}
	
	/**
	 * fixup is initialised after the other properties, so accept must not be called before
	 * construction finishes.
	 */
	override fun accept(progress: Progress) = fixup.accept(progress)
	
	val fixup = ProgressFixup(splitter)
	
	override fun close() {
		lock.withLock {
			(tracker as? AutoCloseable)?.close()
			// Clearing the singleton makes the next getGlobalTracker call build a fresh tracker.
			_tracker = null
		}
	}
	
}
