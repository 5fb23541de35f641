package quarivia.sync.filter

/**
 * Applies selection [rules] in order: the last rule matching a path decides.
 * A file no rule matches is excluded; a directory no rule matches is still scanned for included files.
 */
class PathFilterEngine(private val rules: List<PathRule>) : PathFilter {
    override fun isFileIncluded(path: String): Boolean =
        rules.lastOrNull { it.matches(path) }?.include ?: false

    override fun isDirectoryIncluded(path: String): Boolean =
        rules.lastOrNull { it.matches(path) }?.include ?: true
}
