/*
 * Represents a directory as a relative path ending in a slash, with the empty string as the root;
 * a leading slash is rejected. The constructor splits the text into pathParts headed by an empty
 * root entry, and name and depth follow from that list. For example, "a/b/" splits to [a, b, ""],
 * loses the trailing empty piece and becomes ["", a, b], so name is b and depth is 2, while the
 * root has [""], name "" and depth 0.
 */
package quarivia.core.space.frontend.path

import quarivia.core.util.error.InvalidArgumentException

class DirectoryPath(val path: String) : Path {
    // not including the last entry (the root entry is an empty string)
    val pathParts: List<String>
    override val name: String
    override val depth: Int

    init {
        if (path.isNotEmpty() && (path[0] == '/' || path[path.length-1] != '/'))
            throw InvalidArgumentException("Invalid directory path $path")

        pathParts =
            if (path.contains("/"))
                listOf("") + path.split("/").dropLast(1)
            else
                listOf("")

        name = pathParts.last()
        depth = pathParts.size - 1
    }

    /**
     * Plain prefix test: the root contains everything, a path contains itself, and the trailing
     * slash keeps "ab/" from counting as inside "a/".
     */
    override fun isContainedIn(directoryPath: DirectoryPath): Boolean =
        this.path.startsWith(directoryPath.path)

    fun isRoot() = pathParts.size == 1

    override fun parentDir(): DirectoryPath {
        if (isRoot()) throw Exception("Tip of the tree reached")

        // Drops the root entry and the last part, so "a/b/" gives "a/", and a depth-1 path gives
        // the root.
        val parentPath = if (pathParts.size > 2)
            pathParts.subList(1, pathParts.size - 1).joinToString("/") + "/"
        else
            ""

        return DirectoryPath(parentPath)
    }

    fun resolveSubdir(name: String): DirectoryPath {
        check(name.isNotEmpty())
        return DirectoryPath(this.path + name + "/")
    }

    fun resolveFile(name: String): FilePath {
        check(name.isNotEmpty())
        return FilePath(this.path + name)
    }

    override fun equals(other: Any?) =
        other is DirectoryPath && this.path == other.path

    override fun hashCode() = this.path.hashCode()

    override fun toString() = path

    companion object {
        // Path passed in the old format, without a trailing slash
        fun legacy(str: String): DirectoryPath {
            if (str.isNotEmpty() && str[str.length-1] == '/')
                throw InvalidArgumentException("Legacy dir path must not end with slash")
            return DirectoryPath(if (str != "") "$str/" else "")
        }

        // Legacy path as it was used in metadata history
        fun fromHistoryLegacy(str: String) = DirectoryPath(if (str != "/") str.substring(1) + "/" else "")
    }

    fun toLegacyPath() = if (path == "") "" else path.substring(0, path.length - 1)
    fun toHistoryLegacyPath() = if (path == "") "/" else "/" + path.substring(0, path.length - 1)
}
