package hydraulic.progress

import com.github.ajalt.mordant.animation.textAnimation
import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.types.progress.ImmutableProgress
import hydraulic.types.progress.Progress
import org.tinylog.kotlin.Logger
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream

data class ProgressReport(
	override val name: String? = null,
	override val completedAmount: Long = 0,
	override val totalAmount: Long? = null,
	override val units: Progress.Units = Progress.Units.ITEMS
) : ImmutableProgress {
	override fun withIncremented(amount: Long) = copy(completedAmount = completedAmount + amount)
}

private fun Progress.describe() =
	if (totalAmount == null) "$name" else "$name: $completedAmount of $totalAmount ${units.name.lowercase()}"

object IgnoreProgress : Progress.Consumer {
	override fun accept(progress: Progress) {}
}

/** Prints a plain line when a named task starts and another when it ends. */
open class PlainParallelTaskTracker(private val print: (String) -> Unit = { println(it) }) : Progress.Consumer {
	private val completeByName = HashMap<String, Boolean>()
	
	override fun accept(progress: Progress) {
		val name = progress.name ?: return
		val wasComplete = synchronized(completeByName) { completeByName.put(name, progress.isComplete) }
		if (wasComplete == null || wasComplete && !progress.isComplete) print("$name ...")
		if (progress.isComplete && wasComplete != true) print("$name: done")
	}
}

/** Logs each named task as it starts and ends. */
class ProgressLogger : PlainParallelTaskTracker({ Logger.info(it) })

object ProgressConsumerInvoker {
	/** Makes [consumer] safe to call from many threads; closing the result closes it too. */
	fun wrap(consumer: Progress.Consumer): Progress.Consumer = object : Progress.Consumer, AutoCloseable {
		@Synchronized override fun accept(progress: Progress) = consumer.accept(progress)
		@Synchronized override fun close() { (consumer as? AutoCloseable)?.close() }
	}
}

/** Builds its consumer with [factory] on the first report; [close] closes and drops it, so the next report builds another. */
class ProgressConsumerResetter(private val factory: () -> Progress.Consumer) : Progress.Consumer, AutoCloseable {
	private var consumer: Progress.Consumer? = null
	
	@Synchronized override fun accept(progress: Progress) = (consumer ?: factory().also { consumer = it }).accept(progress)
	
	@Synchronized override fun close() {
		(consumer as? AutoCloseable)?.close()
		consumer = null
	}
}

/** Clamps each report's completed amount into 0..total before passing it on. */
class ProgressFixup(private val next: Progress.Consumer) : Progress.Consumer {
	override fun accept(progress: Progress) {
		val total = progress.totalAmount?.coerceAtLeast(0)
		val completed = progress.completedAmount.coerceIn(0, total ?: Long.MAX_VALUE)
		next.accept(if (completed == progress.completedAmount && total == progress.totalAmount) progress
			else ProgressReport(progress.name, completed, total, progress.units))
	}
}

/** Shows the running tasks on one line of an interactive terminal, redrawn in place as reports arrive. */
class TerminalProgressTracker(terminal: Terminal) : Progress.Consumer, AutoCloseable {
	private val running = LinkedHashMap<String, Progress>()
	private val animation = terminal.textAnimation<List<Progress>> { tasks -> tasks.joinToString("  |  ") { it.describe() } }
	private var stopped = false
	
	@Synchronized override fun accept(progress: Progress) {
		val name = progress.name ?: return
		if (progress.isComplete) running.remove(name) else running[name] = progress
		if (!stopped) redraw()
	}
	
	private fun redraw() = if (running.isEmpty()) animation.clear() else animation.update(running.values.toList())
	
	@Synchronized fun stopAnimation() {
		stopped = true
		animation.clear()
	}
	
	@Synchronized fun resumeAnimation() {
		stopped = false
		redraw()
	}
	
	@Synchronized override fun close() = animation.stop()
}

/**
 * Joins the reports of subtasks into one task reported to [parent], named by the last report given
 * to [accept]. With [sum] the subtasks' amounts add up; without, each subtask counts as one item.
 */
class ProgressStreamCombiner(private val sum: Boolean, private val parent: Progress.Consumer) : Progress.Consumer {
	private val latest = ArrayList<Progress?>()
	private var own: Progress = ProgressReport()
	
	fun addSubTask(): Progress.Consumer {
		val index = synchronized(this) { latest.add(null); latest.lastIndex }
		return Progress.Consumer { progress ->
			synchronized(this) { latest[index] = progress }
			report()
		}
	}
	
	override fun accept(progress: Progress) {
		synchronized(this) { own = progress }
		report()
	}
	
	private fun report() = parent.accept(synchronized(this) {
		val reports = latest.filterNotNull()
		if (sum) ProgressReport(own.name, reports.sumOf { it.completedAmount }, reports.sumOf { it.totalAmount ?: 0 }, own.units)
		else ProgressReport(own.name, latest.count { it?.isComplete == true }.toLong(), latest.size.toLong())
	})
}

/** Reports a task of unknown size to [consumer] while [block] runs, then reports it complete. */
fun <T> indeterminate(consumer: Progress.Consumer, name: String, block: () -> T): T {
	consumer.accept(ProgressReport(name))
	return block().also { consumer.accept(ProgressReport(name, 1, 1)) }
}

/** Reports to [consumer] the bytes read from this stream, on top of [base]. */
fun InputStream.withProgress(consumer: Progress.Consumer, base: ImmutableProgress): InputStream = object : FilterInputStream(this) {
	private var read = 0L
	
	private fun count(n: Long) = n.also {
		if (n > 0) {
			read += n
			consumer.accept(base.withIncremented(read))
		}
	}
	
	override fun read() = super.read().also { if (it >= 0) count(1) }
	override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { count(it.toLong()) }
	override fun skip(n: Long) = count(super.skip(n))
}

fun Path.inputStreamWithProgress(consumer: Progress.Consumer): InputStream =
	inputStream().withProgress(consumer, ProgressReport(totalAmount = fileSize(), units = Progress.Units.BYTES))
