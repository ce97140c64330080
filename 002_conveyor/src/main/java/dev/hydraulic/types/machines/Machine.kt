/*
 * Names target machines by OS, CPU and, for Linux only, libc. Parses and prints them in the dotted
 * form os.cpu.libc. Machines sort by OS, then CPU, then libc, in enum declaration order.
 */
package dev.hydraulic.types.machines

enum class OperatingSystems(val identifier: String) { Windows("windows"), macOS("mac"), Linux("linux") }

enum class CPUArchitecture(val identifier: String) { AMD64("amd64"), AARCH64("aarch64") }

enum class LibC(val identifier: String) { GLIBC("glibc"), MUSLC("muslc") }

/** A target machine such as `windows.amd64` or `linux.aarch64.glibc`. Only Linux names a libc. */
data class Machine(val os: OperatingSystems, val cpu: CPUArchitecture, val libc: LibC? = null) : Comparable<Machine> {
    override fun compareTo(other: Machine) = compareValuesBy(this, other, { it.os }, { it.cpu }, { it.libc })

    override fun toString() = listOfNotNull(os.identifier, cpu.identifier, libc?.identifier).joinToString(".")

    companion object {
        /** Parses `os[.cpu[.libc]]`. With [expand], a part left out stands for all its values; without, it's an error. */
        fun parseAll(text: String, expand: Boolean): List<Machine> {
            // Trimming and lowercasing let " Linux.AMD64.GLIBC " parse, since every identifier is
            // lowercase.
            val parts = text.trim().lowercase().split(".")
            fun <E> pick(values: List<E>, index: Int, id: (E) -> String): List<E> {
                // A part that is left out either expands to every value or fails. For example,
                // "linux" with expand gives linux.amd64.glibc, linux.amd64.muslc,
                // linux.aarch64.glibc and linux.aarch64.muslc.
                val part = parts.getOrNull(index) ?: return if (expand) values else throw IllegalArgumentException("'$text' doesn't name a whole machine")
                return listOf(values.firstOrNull { id(it) == part } ?: throw IllegalArgumentException("Unknown machine '$text'"))
            }
            // More than three parts can never name a machine.
            require(parts.size <= 3) { "Unknown machine '$text'" }
            return pick(OperatingSystems.entries, 0) { it.identifier }.flatMap { os ->
                pick(CPUArchitecture.entries, 1) { it.identifier }.flatMap { cpu ->
                    if (os != OperatingSystems.Linux) listOf(Machine(os, cpu)).also { require(parts.size < 3) { "Only Linux machines name a libc: '$text'" } }
                    else pick(LibC.entries, 2) { it.identifier }.map { Machine(os, cpu, it) }
                }
            }
        }
    }
}
