/*
 * History record for a directory change, with metadataType fixed to DIRECTORY and hash read from
 * directoryMetadata at construction; newPath must be passed and may be null, while oldPath
 * defaults to null.
 */
package quarivia.core.space.frontend.history.model

import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata

data class DirectoryHistoryRecord(
    override val action: ChangeAction,
    val directoryMetadata: DirectoryMetadata,
    override val newPath: DirectoryPath?,
    override val oldPath: DirectoryPath? = null,
    override val commitId: Int,
    override val date: Long
) : HistoryRecord<DirectoryPath> {
    override val metadataType: MetadataType = MetadataType.DIRECTORY

    override val hash: String = directoryMetadata.hash
}
