/*
 * Declares suspending space operations, each taking a request object and returning its response,
 * plus a shortcut that creates a space from a root directory.
 */
package quarivia.core.space.backend.api

import quarivia.core.space.model.DirectoryMetadata

interface SpaceBackend {

    suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse

    suspend fun listSpaces(request: ListSpacesRequest): ListSpacesResponse

    suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse

    suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse

    suspend fun deleteSpace(request: DeleteSpaceRequest): DeleteSpaceResponse

    /**
     * Passes null as the request's second argument and returns only the space from the response.
     */
    suspend fun createSpace(root: DirectoryMetadata) = createSpace(CreateSpaceRequest(root, null)).space

}
