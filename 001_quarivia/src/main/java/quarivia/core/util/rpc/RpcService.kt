/*
 * Sends a request described by an RpcDescriptor and returns its typed response.
 */
package quarivia.core.util.rpc

interface RpcService {
    suspend fun <REQ : Any, RES : Any> invokeRpc(rpcDescriptor: RpcDescriptor<REQ, RES>, request: REQ): RES
}
