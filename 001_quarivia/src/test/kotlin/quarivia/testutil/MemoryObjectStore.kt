package quarivia.testutil

import java.util.concurrent.ConcurrentHashMap
import quarivia.core.objectstore.ObjectStore

/** An [ObjectStore] kept in memory, for tests. */
class MemoryObjectStore : ObjectStore {
    val objects = ConcurrentHashMap<String, ByteArray>()

    override suspend fun getObjectAsByteArrayOrNull(key: String): ByteArray? = objects[key]

    override suspend fun putObject(key: String, data: ByteArray) {
        objects[key] = data.copyOf()
    }

    override suspend fun deleteObject(key: String) {
        objects.remove(key)
    }

    override suspend fun deleteRecursive(keyPrefix: String) {
        objects.keys.removeIf { it.startsWith(keyPrefix) }
    }

    override suspend fun doAnyObjectsExist(keyPrefix: String): Boolean = objects.keys.any { it.startsWith(keyPrefix) }
}
