package quarivia.sync.filestate

import org.jetbrains.exposed.sql.statements.UpdateStatement
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

internal class RdsFileStateStoreInsertOrUpdateClosure1x2(
    private val fileHash: String,
    private val contentHash: String,
    private val fileAttributes: FileAttributes
) : (FileStateTable, UpdateStatement) -> Unit {

    override fun invoke(update: FileStateTable, s: UpdateStatement) {
        s[update.metadata] = fileHash
        s[update.contentHash] = contentHash
        s[update.executable] = fileAttributes.executable
        s[update.lastModifiedTime] = fileAttributes.lastModifiedTime
        s[update.size] = fileAttributes.size
        s[update.writable] = fileAttributes.writable
    }
}
