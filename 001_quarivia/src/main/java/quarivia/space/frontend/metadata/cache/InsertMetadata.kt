/*
 * Writes the file and directory metadata of one space into MetadataTable, one row each, keyed by
 * its hash and holding its date and its JSON as a blob. Rows go in through insertIgnore, so a row
 * the database rejects as a duplicate is skipped instead of failing the whole batch.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.statements.api.ExposedBlob
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

internal class InsertMetadata(
	private val files: List<FileMetadata>,
	private val cache: H2MetadataCache,
	private val dirs: List<DirectoryMetadata>,
	private val spaceId: Int,
) : suspend () -> Unit {
	override suspend fun invoke() {
		// Files are written before directories. The type column, file or directory, keeps rows
		// with equal hashes apart.
		files.forEach { file ->
			cache.log.trace("Putting file ${file.hash} into cache")
			MetadataTable.insertIgnore {
				it[MetadataTable.spaceId] = this@InsertMetadata.spaceId
				it[MetadataTable.type] = cache.fileMetadataType
				it[MetadataTable.key] = file.hash
				it[MetadataTable.date] = file.date
				it[MetadataTable.value] = ExposedBlob(file.toJson().toByteArray())
			}
		}

		dirs.forEach { dir ->
			cache.log.trace("Putting directory ${dir.hash} into cache")
			MetadataTable.insertIgnore {
				it[MetadataTable.spaceId] = this@InsertMetadata.spaceId
				it[MetadataTable.type] = cache.directoryMetadataType
				it[MetadataTable.key] = dir.hash
				it[MetadataTable.date] = dir.date
				it[MetadataTable.value] = ExposedBlob(dir.toJson().toByteArray())
			}
		}
	}
}
