package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.model.DirectoryMetadata

@Serializable
data class CreateSpaceRequest(
    /** Root directory of the new space, carrying the space config. */
    val root: DirectoryMetadata,

    /** Key of an encrypted space; stays on the client; the backend gets it only wrapped, through the key store. */
    @Transient val spaceKey: SpaceKey? = null
)
