package quarivia.sync.syncconnection

import java.nio.file.Path

import quarivia.sync.filter.PathRule
import quarivia.sync.filter.SelectionParser

/**
 * Represents a connection between a directory in a space and a local directory on the file system.
 *
 * @property id The id of the sync connection.
 * @property spaceId The id of the space that this connection uses.
 * @property spaceDir The directory in the space above that this connection uses.
 * @property localDir The local path on the filesystem used for this connection.
 * @property selection A selection of subpaths to include or exclude in the sync.
 * @property enabled True if the sync is enabled.
 */
data class SyncConnection(
    val id: Int,
    val spaceId: Int,
    val spaceDir: String,
    val localDir: Path,
    val selection: String,
    val enabled: Boolean,
) {
    val selectionRules: List<PathRule>
        get() = SelectionParser.parseSelection(selection)
}
