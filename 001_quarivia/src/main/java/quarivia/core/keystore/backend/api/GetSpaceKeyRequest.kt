/*
 * Request naming which key of which space to fetch.
 */
package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class GetSpaceKeyRequest(val spaceId: Int, val spaceKeyId: Int)
