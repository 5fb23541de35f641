/*
 * Stores a space's JSON as its cached space object. It first updates the row matching the space id
 * and the space object type, and inserts a new row only when nothing was updated.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.statements.api.ExposedBlob
import org.jetbrains.exposed.sql.update
import quarivia.core.space.backend.api.Space

internal class UpsertLastFetchedSpace(
	private val space: Space,
	private val cache: H2MetadataCache,
	private val json: String,
) : suspend () -> Unit {
	override suspend fun invoke() {
		val updatedRows = MetadataTable.update({ (MetadataTable.spaceId eq space.id) and (MetadataTable.type eq cache.spaceObjectType) }) {
			// Only the value is replaced; an existing row keeps its key and date.
			it[value] = ExposedBlob(json.toByteArray())
		}

		// No existing row was updated, so insert a fresh one
		if (updatedRows == 0) {
			MetadataTable.insertIgnore {
				it[spaceId] = space.id
				it[MetadataTable.type] = cache.spaceObjectType
				it[MetadataTable.key] = ""
				it[MetadataTable.date] = 0L
				it[MetadataTable.value] = ExposedBlob(json.toByteArray())
			}
		}
	}
}
