/*
 * Keeps per-file sync state for one sync connection in a relational table through Exposed, so that
 * only files whose hash or attributes changed need to be handled again. Each path is split by
 * parsePath into a directory and a filename, and those two columns plus syncConnectionId locate a
 * row. Every read, write and delete filters on syncConnectionId. Each public method runs its SQL
 * inside its own db.transaction block, so a call makes its changes as one unit.
 */
package quarivia.sync.filestate

import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update
import quarivia.context.Database
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/**
 * syncConnectionId is fixed for the life of the store, and every query adds it as a filter.
 */
class RdsFileStateStore(val db: Database, val syncConnectionId: Int) : FileStateStore {

    /**
     * The path is split the same way as in insertOrUpdate, so a path deletes the same row that it
     * stored.
     */
    override fun delete(path: String) {
        val parsedPath = parsePath(path)
        db.transaction {
            FileStateTable.deleteWhere {
                FileStateTable.syncConnectionId.eq(this@RdsFileStateStore.syncConnectionId) and
                        FileStateTable.directory.eq(parsedPath.first) and
                        FileStateTable.filename.eq(parsedPath.second)
            }
        }
    }

    /**
     * Deletes only this connection's rows; rows for other syncConnectionId values stay.
     */
    override fun deleteAll() {
        db.transaction {
            FileStateTable.deleteWhere {
                FileStateTable.syncConnectionId.eq(this@RdsFileStateStore.syncConnectionId)
            }
        }
    }

    /**
     * Returns null when no row matches the split path for this connection.
     */
    override fun find(path: String): FileState? {
        val parsedPath = parsePath(path)
        return db.transaction {
            FileStateTable.selectAll().where {
                FileStateTable.syncConnectionId.eq(syncConnectionId) and
                        FileStateTable.directory.eq(parsedPath.first) and
                        FileStateTable.filename.eq(parsedPath.second)
            }.firstOrNull()?.let { toFileState(it) }
        }
    }

    /**
     * Only directories that hold at least one stored file come back, and files at the top level
     * show up as "".
     */
    override fun findAllDirectories(): List<String> {
        return db.transaction {
            FileStateTable.select(FileStateTable.directory)
                .where { FileStateTable.syncConnectionId.eq(syncConnectionId) }
                .withDistinct()
                .map {
                    it[FileStateTable.directory]
                }
        }
    }

    override fun findFilesByDirectory(dirPath: String, deep: Boolean): List<FileState> {
        // With deep set, "docs" matches rows in "docs" itself and in any directory under it, such
        // as "docs/img", but not "docsx".
        val dirCondition = if (deep) {
            FileStateTable.directory.eq(dirPath) or
                    // An empty dirPath means the top level, so "%" matches every directory of the
                    // connection.
                    FileStateTable.directory.like(if (dirPath.isEmpty()) "%" else "$dirPath/%")
        } else {
            FileStateTable.directory.eq(dirPath)
        }
        return db.transaction {
            FileStateTable.selectAll().where {
                FileStateTable.syncConnectionId.eq(syncConnectionId) and dirCondition
            }.map { toFileState(it) }
        }
    }

    /**
     * The insert and the update run in one transaction.
     */
    override fun insertOrUpdate(path: String, fileHash: String, contentHash: String, fileAttributes: FileAttributes) {
        val parsedPath = parsePath(path)
        db.transaction {
            // When insertIgnore returns false, the existing row for this connection, directory and
            // filename is overwritten with the new hashes and attributes through UpdateFileState.
            if (!insertIgnore(
                    syncConnectionId,
                    path,
                    fileHash,
                    contentHash,
                    fileAttributes,
                )
            ) {
                FileStateTable.update({
                    FileStateTable.syncConnectionId.eq(syncConnectionId) and
                            FileStateTable.directory.eq(parsedPath.first) and
                            FileStateTable.filename.eq(parsedPath.second)
                }, body = UpdateFileState(fileHash, contentHash, fileAttributes))
            }
        }
    }

    /**
     * The four attribute columns are put back together into a FileAttributes value.
     */
    private fun toFileState(row: ResultRow) =
        FileState(
            syncConnectionId = row[FileStateTable.syncConnectionId],
            directory = row[FileStateTable.directory],
            filename = row[FileStateTable.filename],
            metadata = row[FileStateTable.metadata],
            contentHash = row[FileStateTable.contentHash],
            attributes = FileAttributes(
                lastModifiedTime = row[FileStateTable.lastModifiedTime],
                size = row[FileStateTable.size],
                executable = row[FileStateTable.executable],
                writable = row[FileStateTable.writable],
            ),
        )

    // Returns true when a new row was inserted, false when an existing row caused the insert to be ignored.
    private fun insertIgnore(
        syncConnectionId: Int,
        path: String,
        metadata: String,
        contentHash: String,
        fileAttributes: FileAttributes,
    ): Boolean {
        val parsedPath = parsePath(path)
        return !FileStateTable.insertIgnore {
            it[FileStateTable.syncConnectionId] = syncConnectionId
            it[FileStateTable.directory] = parsedPath.first
            it[FileStateTable.filename] = parsedPath.second
            // The fileHash from insertOrUpdate is stored in the metadata column, and toFileState
            // reads that column back as metadata.
            it[FileStateTable.metadata] = metadata
            it[FileStateTable.contentHash] = contentHash
            it[FileStateTable.executable] = fileAttributes.executable
            it[FileStateTable.lastModifiedTime] = fileAttributes.lastModifiedTime
            it[FileStateTable.size] = fileAttributes.size
            it[FileStateTable.writable] = fileAttributes.writable
        }.isIgnore
    }

    /**
     * Splits at the last "/": "a/b/c.txt" gives ("a/b", "c.txt").
     */
    private fun parsePath(path: String): Pair<String, String> {
        val lastSlash = path.lastIndexOf("/")
        // With no slash, lastSlash is -1, so "c.txt" gives ("", "c.txt") and substring(0) keeps
        // the whole name.
        return Pair(if (lastSlash != -1) path.substring(0, lastSlash) else "", path.substring(lastSlash + 1));
    }
}
