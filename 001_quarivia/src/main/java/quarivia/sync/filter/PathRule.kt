/*
 * Holds an include-or-exclude flag with a glob and tests path strings against it; equality and
 * hashing read only the flag and the glob text.
 */
package quarivia.sync.filter

import java.nio.file.FileSystems
import java.nio.file.PathMatcher
import java.nio.file.Paths

class PathRule(
    val include: Boolean,
    val pathGlob: String
) {
    /**
     * Compiled once at construction with the default file system's glob syntax, so an invalid glob
     * fails here.
     */
    private val matcher: PathMatcher = FileSystems.getDefault().getPathMatcher("glob:$pathGlob")

    override fun equals(other: Any?): Boolean {
        if(this === other) {
            return true
        }
        if(javaClass != other?.javaClass) {
            return false
        }
        other as PathRule

        if(include != other.include) {
            return false
        }
        if(pathGlob != other.pathGlob) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = include.hashCode()
        result = 31 * result + pathGlob.hashCode()
        return result
    }

    fun matches(path: String): Boolean = matcher.matches(Paths.get(path))
}
