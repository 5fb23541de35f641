package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.model.DirectoryMetadata

@Serializable
data class CreateSpaceRequest(
    /** Root directory of the new space, carrying the space config. */
    val root: DirectoryMetadata,

    /** Key of an encrypted space. */
    val spaceKey: SpaceKey?
)
