package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

/** Lists the spaces of the calling user. */
@Serializable
class ListSpacesRequest
