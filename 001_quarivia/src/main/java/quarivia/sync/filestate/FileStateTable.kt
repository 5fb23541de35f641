package quarivia.sync.filestate

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

/**
 * Last synchronized state of each file of a sync connection, keyed by directory and filename.
 */
object FileStateTable : Table("FILE_STATE") {
    val syncConnectionId: Column<Int> = integer("SYNC_CONNECTION_ID")
    val directory: Column<String> = varchar("DIRECTORY", 4096)
    val filename: Column<String> = varchar("FILENAME", 255)
    val metadata: Column<String> = varchar("METADATA", 128)
    val contentHash: Column<String> = varchar("CONTENT_HASH", 128)
    val lastModifiedTime: Column<Long> = long("LAST_MODIFIED_TIME")
    val size: Column<Long> = long("SIZE")
    val executable: Column<Boolean?> = bool("EXECUTABLE").nullable()
    val writable: Column<Boolean?> = bool("WRITABLE").nullable()

    override val primaryKey = PrimaryKey(syncConnectionId, directory, filename, name = "PK_FILE_STATE")
}
