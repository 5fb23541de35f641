package quarivia.core.space.keystore

class CachedSpaceKeyStore(private val layer1SpaceKeyStore: SpaceKeyStore, private val layer2SpaceKeyStore: SpaceKeyStore): SpaceKeyStore {
    // Reads layer 2 first; on a miss, loads from layer 1 and copies the key into layer 2
    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? {
        layer2SpaceKeyStore.loadKeyOrNull(spaceId, spaceKeyId)?.let { return it }
        return layer1SpaceKeyStore.loadKeyOrNull(spaceId, spaceKeyId)?.also {
            layer2SpaceKeyStore.storeKey(spaceId, it)
        }
    }
    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        layer1SpaceKeyStore.storeKey(spaceId, spaceKey)
        layer2SpaceKeyStore.storeKey(spaceId, spaceKey)
    }
}
