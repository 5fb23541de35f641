/*
 * Declares how space keys are stored per space and read back by space id and key id.
 */
package quarivia.core.space.keystore

import quarivia.core.util.error.NotFoundException

interface SpaceKeyStore {
    suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey?
    suspend fun loadKey(spaceId: Int, spaceKeyId: Int): SpaceKey = loadKeyOrNull(spaceId, spaceKeyId) ?: throw NotFoundException("Space key ${spaceKeyId} not found for space ${spaceId}")
    suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey)
}
