package quarivia.core.util

/**
 * An object stored in a [quarivia.core.repository.CrudRepository], identified by [id]
 */
interface Entity {
    val id: Int
}
