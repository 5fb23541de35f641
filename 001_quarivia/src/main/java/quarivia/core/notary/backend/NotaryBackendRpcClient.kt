/*
 * Implements NotaryBackend by sending attestation requests through the supplied RpcService to the
 * "/notary/getAttestation" path and returning the decoded GetAttestationResponse.
 */
package quarivia.core.notary.backend

import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.GetAttestationResponse
import quarivia.core.notary.backend.api.NotaryBackend
import quarivia.core.util.rpc.RpcDescriptor
import quarivia.core.util.rpc.RpcService

class NotaryBackendRpcClient
constructor(
    private val rpcService: RpcService
):NotaryBackend
{
    override suspend fun getAttestation (request: GetAttestationRequest):
            GetAttestationResponse
    {
        // The descriptor pairs the path with the request and response classes, and a new one is
        // built on every call.
        val endpoint = RpcDescriptor<GetAttestationRequest, GetAttestationResponse>(
            "/notary/getAttestation",
            GetAttestationRequest::class,
            GetAttestationResponse::class,
        )

        return rpcService.invokeRpc(endpoint, request)
    }
}
