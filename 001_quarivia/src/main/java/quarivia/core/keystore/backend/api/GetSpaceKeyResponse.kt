package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable

/**
 * @property bytes The space key, wrapped for the calling user
 */
@Serializable
class GetSpaceKeyResponse(val bytes: String)
