/*
 * A serializable set of the kinds of change a history record reports.
 */
package quarivia.core.space.frontend.history.model

import kotlinx.serialization.Serializable

@Serializable
enum class ChangeAction {
    CREATION,
    DELETION,
    NEW_VERSION,
    MOVE,
    FORK
}
