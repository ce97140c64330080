package hydraulic.kotlin.utils

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

fun Path.assertIsDirectory(): Path = also { check(isDirectory()) { "$this isn't a directory" } }

/** The regular files in this folder and the folders below it, sorted. */
fun Path.filesUnder(): List<Path> = Files.walk(this).use { paths -> paths.filter { it.isRegularFile() }.sorted().toList() }
