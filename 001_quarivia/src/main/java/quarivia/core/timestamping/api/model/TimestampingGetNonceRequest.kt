/*
 * Serializable request for a nonce; it has no fields at all.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable

@Serializable
class TimestampingGetNonceRequest
