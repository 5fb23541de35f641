/*
 * Pairs an RPC path with the Kotlin classes of its request and response.
 */
package quarivia.core.util.rpc

import kotlin.reflect.KClass

data class RpcDescriptor <REQ: Any, RES: Any> (
    val path: String,
    val requestType: KClass<REQ>,
    val responseType: KClass<RES>
)
