package quarivia.util

import java.io.File
import java.nio.file.Path

/**
 * Returns the path as a string separated by forward slashes on every platform
 */
fun Path.toPosixString(): String = toString().replace(File.separatorChar, '/')
