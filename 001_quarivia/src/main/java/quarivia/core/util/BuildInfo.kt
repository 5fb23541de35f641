package quarivia.core.util

/**
 * Identifies the build: its [version] and the [commitId] and [commitTime] it was built from
 */
class BuildInfo(val commitId: String, val commitTime: String, val version: String) {
    fun describe(): String = "$version ($commitId, $commitTime)"
}
