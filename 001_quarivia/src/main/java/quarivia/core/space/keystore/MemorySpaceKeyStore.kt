/*
 * Holds space keys in a process-local map whose keys are strings of the form spaceId/keyId, such
 * as "3/7".
 */
package quarivia.core.space.keystore

import java.util.LinkedHashMap

class MemorySpaceKeyStore: SpaceKeyStore {
    private val map = LinkedHashMap<String, SpaceKey>()
    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? = map[key(spaceId, spaceKeyId)]
    /**
     * Takes the key id from the key itself, so storing a key with an existing id replaces the
     * earlier entry.
     */
    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) { map[key(spaceId, spaceKey.id)] = spaceKey }
    private fun key(spaceId: Int, spaceKeyId: Int) = "${spaceId}/${spaceKeyId}"
}
