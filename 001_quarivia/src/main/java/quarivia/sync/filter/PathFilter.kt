package quarivia.sync.filter

/**
 * Decides which paths (relative, separated by forward slashes) take part in the sync
 */
interface PathFilter {
    fun isFileIncluded(path: String): Boolean

    fun isDirectoryIncluded(path: String): Boolean
}
