/*
 * Keeps directory metadata, file metadata and space snapshots for each space in one table, as JSON
 * bytes keyed by space id, type code and key. Each operation opens its own suspended database
 * transaction at read-uncommitted isolation through the shared transaction helper. Lookups filter
 * on all three key columns.
 */
package quarivia.space.frontend.metadata.cache

import java.sql.Connection
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.selectAll
import quarivia.context.Database
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class H2MetadataCache(
    val db: Database,
) : MetadataCache {

    internal val log = PicologLogger.create("quarivia.space.frontend.metadata.cache.H2MetadataCache")

    // Values of the type column that tell apart the kinds of stored rows
    internal val directoryMetadataType = "D"
    internal val fileMetadataType = "F"
    internal val spaceObjectType = "S"

    /**
     * Read-uncommitted isolation lets reads see rows that other transactions have not yet
     * committed.
     */
    internal suspend fun <T> transaction(func: suspend () -> T) =
        db
            .suspendedTransaction(Connection.TRANSACTION_READ_UNCOMMITTED, RunInTransaction(func))


    override suspend fun clear() {
        // Empties the table for every space, with no filter on space or type.
        transaction { MetadataTable.deleteAll() }
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        transaction {
            // No type filter here, so directory, file and space rows of that space are all
            // removed.
            MetadataTable.deleteWhere { MetadataTable.spaceId eq spaceId }
        }
    }


    override suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? =
        transaction {
            // All three columns must match; if several rows match, only the first is used, and no
            // match gives null without parsing.
            val row = MetadataTable.selectAll().where {
                (MetadataTable.spaceId eq spaceId)
                    .and(MetadataTable.type eq directoryMetadataType)
                    .and(MetadataTable.key eq hash)
            }
                .firstOrNull()
                ?: return@transaction null

            // The value column holds bytes, which are decoded as UTF-8 text before being parsed as
            // JSON.
            DirectoryMetadata.fromJson(row[MetadataTable.value].bytes.decodeToString())
        }


    override suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata? =
        transaction {
            val row = MetadataTable.selectAll().where {
                (MetadataTable.spaceId eq spaceId)
                    .and(MetadataTable.type eq fileMetadataType)
                    .and(MetadataTable.key eq hash)
            }
                .firstOrNull()
                ?: return@transaction null

            FileMetadata.fromJson(row[MetadataTable.value].bytes.decodeToString())
        }


    override suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space? =
        transaction(SelectLastFetchedSpace(spaceId, this))


    override suspend fun setLastFetchedSpace(space: Space) {
        // Encoding runs before the transaction opens, so a serialization failure never starts
        // database work.
        val jsonSpace = Json.encodeToString(Space.serializer(), space)
        transaction(UpsertLastFetchedSpace(space, this, jsonSpace))
    }

    override suspend fun removeLastFetchedSpace(spaceId: Int) {
        transaction(DeleteLastFetchedSpace(spaceId, this))
    }


    override suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>) {
        // The helper's arguments come in the order files, cache, dirs, spaceId, which is not the
        // order of this method's parameters.
        transaction(InsertMetadata(files, this, dirs, spaceId))
    }

}
