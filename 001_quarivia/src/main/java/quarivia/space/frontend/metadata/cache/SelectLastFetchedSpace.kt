/*
 * Reads the cached space object of one space. It takes the first MetadataTable row with that space
 * id and the space object type and decodes its blob as JSON text into a Space. It returns null
 * when no such row exists.
 */
package quarivia.space.frontend.metadata.cache

import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll
import quarivia.core.space.backend.api.Space

internal class SelectLastFetchedSpace(
	private val spaceId: Int,
	private val cache: H2MetadataCache,
) : suspend () -> Space? {
	override suspend fun invoke(): Space? =
		MetadataTable.selectAll().where { (MetadataTable.spaceId eq spaceId) and (MetadataTable.type eq cache.spaceObjectType) }
			.firstOrNull()
			?.get(MetadataTable.value)
			?.bytes
			?.decodeToString()
			?.let { Json.decodeFromString(Space.serializer(), it) }
}
