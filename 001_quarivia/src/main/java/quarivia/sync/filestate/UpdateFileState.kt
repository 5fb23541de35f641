package quarivia.sync.filestate

import org.jetbrains.exposed.sql.statements.UpdateStatement
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

internal class UpdateFileState(
    private val fileHash: String,
    private val contentHash: String,
    private val fileAttributes: FileAttributes
) : (FileStateTable, UpdateStatement) -> Unit {

    override fun invoke(table: FileStateTable, statement: UpdateStatement) {
        statement[table.metadata] = fileHash
        statement[table.contentHash] = contentHash
        statement[table.executable] = fileAttributes.executable
        statement[table.lastModifiedTime] = fileAttributes.lastModifiedTime
        statement[table.size] = fileAttributes.size
        statement[table.writable] = fileAttributes.writable
    }
}
