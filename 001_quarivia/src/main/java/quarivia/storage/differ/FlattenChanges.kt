package quarivia.storage.differ

/**
 * Flattens the change lists of the computed tasks into one sequence.
 */
internal object FlattenChanges : (List<StorageFileChange>) -> List<StorageFileChange> {
    override fun invoke(changes: List<StorageFileChange>): List<StorageFileChange> = changes
}
