package hydraulic.kotlin.utils

import java.nio.file.Path
import kotlin.io.path.isDirectory

fun Path.assertIsDirectory(): Path = also { check(isDirectory()) { "$this isn't a directory" } }
