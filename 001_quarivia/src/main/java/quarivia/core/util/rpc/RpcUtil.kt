/*
 * Builds a Json configuration that skips null values and ignores unknown keys in input.
 */
package quarivia.core.util.rpc

import kotlinx.serialization.json.Json

object RpcUtil {
    fun createJsonInstance(): Json {
        return Json {
            explicitNulls = false
            ignoreUnknownKeys = true
        }
    }
}
