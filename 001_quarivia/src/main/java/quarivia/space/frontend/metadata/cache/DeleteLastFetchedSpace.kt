/*
 * Deletes the cached space-object rows of one space from MetadataTable, matched by space id and
 * the cache's space object type, and returns how many rows were deleted.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere

internal class DeleteLastFetchedSpace(
	private val spaceId: Int,
	private val cache: H2MetadataCache,
) : suspend () -> Int {
	override suspend fun invoke(): Int =
		MetadataTable.deleteWhere {
			(MetadataTable.spaceId eq this@DeleteLastFetchedSpace.spaceId) and (MetadataTable.type eq cache.spaceObjectType)
		}
}
