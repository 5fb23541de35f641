/*
 * History record for a file change, tagged FILE, with its hash taken from fileMetadata at
 * construction; unlike the directory record, both paths default to null.
 */
package quarivia.core.space.frontend.history.model

import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata

data class FileHistoryRecord(
    override val action: ChangeAction,
    val fileMetadata: FileMetadata,
    override val newPath: FilePath? = null,
    override val oldPath: FilePath? = null,
    override val commitId: Int,
    override val date: Long
) : HistoryRecord<FilePath> {
    override val metadataType: MetadataType = MetadataType.FILE

    override val hash: String = fileMetadata.hash
}
