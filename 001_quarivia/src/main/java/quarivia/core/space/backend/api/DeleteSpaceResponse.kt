/*
 * Empty serializable response returned after deleting a space.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
class DeleteSpaceResponse
