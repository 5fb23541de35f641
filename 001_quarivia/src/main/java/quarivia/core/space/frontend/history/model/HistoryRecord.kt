package quarivia.core.space.frontend.history.model

import quarivia.core.space.frontend.path.Path

/**
 * A change of a file or directory in a space's history; [newPath] is null for a deletion,
 * [oldPath] is set for a deletion, move or fork.
 */
interface HistoryRecord<T : Path> {
    val action: ChangeAction
    val newPath: T?
    val oldPath: T?
    val commitId: Int
    val date: Long
    val metadataType: MetadataType
    val hash: String
}
