/*
 * Implements the key store backend by forwarding set and get space-key requests to remote
 * endpoints. Each call builds an RpcDescriptor from an endpoint path plus the request and response
 * classes. It passes that descriptor and the request to the shared RpcService and returns the
 * result.
 */
package quarivia.backend.cloud

import quarivia.backend.KeyStoreBackend
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse
import quarivia.core.util.rpc.RpcDescriptor
import quarivia.core.util.rpc.RpcService

class CloudKeyStoreBackend(private val rpcService: RpcService) : KeyStoreBackend {
    override suspend fun setKey(setSpaceKeyRequest: SetSpaceKeyRequest): SetSpaceKeyResponse =
        rpcService.invokeRpc(RpcDescriptor("/keyStore/setKey", SetSpaceKeyRequest::class, SetSpaceKeyResponse::class), setSpaceKeyRequest)

    override suspend fun getKey(getSpaceKeyRequest: GetSpaceKeyRequest): GetSpaceKeyResponse =
        rpcService.invokeRpc(RpcDescriptor("/keyStore/getKey", GetSpaceKeyRequest::class, GetSpaceKeyResponse::class), getSpaceKeyRequest)
}
