package quarivia.core.space.frontend.path

/**
 * A path in a space: either a [DirectoryPath] or a [FilePath]
 */
interface Path {
    val name: String
    val depth: Int
    fun isContainedIn(directoryPath: DirectoryPath): Boolean
    fun parentDir(): DirectoryPath
}
