/*
 * Represents a relative file path that must be non-empty and must neither start nor end with a
 * slash. The text up to the last slash becomes the parent DirectoryPath and the rest becomes the
 * name. So "a/b.txt" has parent "a/", name b.txt and depth 2, while "b.txt" sits in the root at
 * depth 1.
 */
package quarivia.core.space.frontend.path

import quarivia.core.util.error.InvalidArgumentException

class FilePath(
    val path: String
) : Path {
    override val name: String
    override val depth: Int
    private val parentDir: DirectoryPath

    init {
        if (path == "" || path[0] == '/' || path[path.length-1] == '/')
            throw InvalidArgumentException("Invalid file path $path")

        val i = path.lastIndexOf("/")

        val parentPath = if (i != -1) path.substring(0, i+1) else ""

        this.parentDir = DirectoryPath(parentPath)
        name = if (i != -1) path.substring(i+1) else path
        depth = this.parentDir.depth + 1
    }

    override fun isContainedIn(directoryPath: DirectoryPath): Boolean =
        this.path.startsWith(directoryPath.path)

    override fun parentDir() = parentDir

    override fun equals(other: Any?) =
        other is FilePath && this.path == other.path

    override fun hashCode() = this.path.hashCode()

    override fun toString() = path

    fun toHistoryLegacyPath() = "/" + path
}
