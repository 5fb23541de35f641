/*
 * Declares suspend persistence operations for Entity types; fieldMap maps names to functions
 * reading an instance's values.
 */
package quarivia.core.repository

import quarivia.core.util.Entity

interface CrudRepository<T: Entity> {

	val fieldMap: Map<String, (instance: T) -> Any?>

	suspend fun loadNextId(encoded: Boolean): Int

	suspend fun insert(entity: T)

	suspend fun findAll(): List<T>

	suspend fun findWhere(where: QueryParams): List<T>

	suspend fun update(entity: T)

}
