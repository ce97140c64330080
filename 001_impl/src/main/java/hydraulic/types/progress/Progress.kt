package hydraulic.types.progress

/** How far a named task has come. A null [totalAmount] means the amount of work isn't known. */
interface Progress {
	val name: String?
	val completedAmount: Long
	val totalAmount: Long?
	val units: Units
	val isComplete: Boolean get() = totalAmount.let { it != null && completedAmount >= it }
	
	enum class Units { ITEMS, BYTES }
	
	fun interface Consumer {
		fun accept(progress: Progress)
	}
}

interface ImmutableProgress : Progress {
	fun withIncremented(amount: Long): ImmutableProgress
}
