/*
 * Blocks on the space frontend service to load the Space a CLI command works on.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import quarivia.client.util.ClientInitUtil
import quarivia.core.space.backend.api.Space

object CliUtils {

    fun getOrCreateSpace(spaceId: String?): Space {
        return runBlocking {
            val spaceFrontendService = ClientInitUtil.appContext.spaceFrontendService
            // A null id loads with no argument; otherwise toInt parses the id and throws
            // NumberFormatException on non-numeric text.
            when (spaceId) {
                null -> spaceFrontendService.loadSpace()
                else -> spaceFrontendService.loadSpace(spaceId.toInt())
            }
        }
    }

}
