package quarivia.sync.localwatch

/**
 * Adds each reported change to [list].
 */
internal class CollectFileChange(private val list: MutableList<FileChange>) : (FileChange) -> Unit {
    override fun invoke(change: FileChange) {
        list.add(change)
    }
}
