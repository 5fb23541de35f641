package quarivia.sync.localwatch

/**
 * Adds each reported change to [list].
 */
internal class LocalWatchFullScanClosure3x1(private val list: MutableList<FileChange>) : (FileChange) -> Unit {
    override fun invoke(change: FileChange) {
        list.add(change)
    }
}
