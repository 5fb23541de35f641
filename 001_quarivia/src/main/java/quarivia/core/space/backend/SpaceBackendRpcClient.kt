/*
 * Implements SpaceBackend by forwarding each request to rpcService.invokeRpc. Each call passes an
 * RpcDescriptor that pairs a path under /space/ with the request and response classes. The four
 * operations other than putMetadata return whatever invokeRpc yields and let its exceptions
 * propagate unchanged. putMetadata alone translates two failed-precondition codes into
 * ConcurrentSpaceModificationException.
 */
package quarivia.core.space.backend

import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.DeleteSpaceRequest
import quarivia.core.space.backend.api.DeleteSpaceResponse
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.ListSpacesResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataError
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.rpc.RpcDescriptor
import quarivia.core.util.rpc.RpcService

class SpaceBackendRpcClient(
	private val rpcService: RpcService,
) : SpaceBackend {

	override suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse {
		// A fresh descriptor is built on every call; it names the endpoint path together with the
		// request and response classes for this operation.
		val endpoint = RpcDescriptor(
			"/space/createSpace",
			CreateSpaceRequest::class,
			CreateSpaceResponse::class,
		)
		return rpcService.invokeRpc(endpoint, request)
	}

	override suspend fun deleteSpace(request: DeleteSpaceRequest): DeleteSpaceResponse {
		val endpoint = RpcDescriptor(
			"/space/deleteSpace",
			DeleteSpaceRequest::class,
			DeleteSpaceResponse::class,
		)
		return rpcService.invokeRpc(endpoint, request)
	}

	override suspend fun listSpaces(request: ListSpacesRequest): ListSpacesResponse {
		val endpoint = RpcDescriptor(
			"/space/listSpaces",
			ListSpacesRequest::class,
			ListSpacesResponse::class,
		)
		return rpcService.invokeRpc(endpoint, request)
	}

	override suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse {
		val endpoint = RpcDescriptor(
			"/space/loadMetadataByCommit",
			LoadMetadataByCommitRequest::class,
			LoadMetadataResponse::class,
		)
		return rpcService.invokeRpc(endpoint, request)
	}

	override suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse {
		try {
			val endpoint = RpcDescriptor(
				"/space/putMetadata",
				PutMetadataRequest::class,
				PutMetadataResponse::class,
			)
			return rpcService.invokeRpc(endpoint, request)
		}
		catch (e: FailedPreconditionException) {
			// Only FailedPreconditionException is caught here. For OUTDATED_ROOT, details is cast
			// to String and passed as the second argument; a non-String details value makes that
			// cast throw ClassCastException instead.
			if (e.fineCode == PutMetadataError.OUTDATED_ROOT.name) {
				throw ConcurrentSpaceModificationException(
					e.fineCode,
					e.details as String,
				)
			}
			else if (e.fineCode == PutMetadataError.CONCURRENT_MODIFICATION.name) {
				// CONCURRENT_MODIFICATION maps to the same exception type with only the code, so
				// callers catch one type for both conflicts.
				throw ConcurrentSpaceModificationException(e.fineCode)
			}
			else {
				// Any other fine code rethrows the original exception.
				throw e
			}
		}
	}

}
