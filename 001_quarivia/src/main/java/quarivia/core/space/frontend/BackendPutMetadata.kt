/*
 * Adapts a SpaceBackend into a suspending function from PutMetadataRequest to PutMetadataResponse,
 * so code that takes such a function can send metadata through that backend.
 */
package quarivia.core.space.frontend

import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.SpaceBackend

// Bound reference to SpaceBackend.putMetadata
internal class BackendPutMetadata(private val spaceBackend: SpaceBackend) :
    suspend (PutMetadataRequest) -> PutMetadataResponse {
    override suspend fun invoke(request: PutMetadataRequest): PutMetadataResponse {
        return spaceBackend.putMetadata(request)
    }
}
