package quarivia.core.objectstore

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import quarivia.core.util.error.NotFoundException
import quarivia.util.toByteArrayFlow

/**
 * A store of byte objects addressed by string keys ("a/b/c"). Implementations provide the basic
 * operations; the others are built on them and may be overridden where the store offers better ones.
 */
interface ObjectStore {

    suspend fun getObjectAsByteArrayOrNull(key: String): ByteArray?

    suspend fun putObject(key: String, data: ByteArray)

    suspend fun deleteObject(key: String)

    /** Deletes all objects whose key starts with [keyPrefix]. */
    suspend fun deleteRecursive(keyPrefix: String)

    suspend fun doAnyObjectsExist(keyPrefix: String): Boolean

    /** The object's content in chunks of [chunkSize] bytes (the last may be shorter), or null if it does not exist. */
    suspend fun getObjectAsFlowOrNull(key: String, chunkSize: Int): Flow<ByteArray>? =
        getObjectAsByteArrayOrNull(key)?.let { ByteArrayInputStream(it).toByteArrayFlow(chunkSize) }

    suspend fun putObject(key: String, data: Flow<ByteArray>) {
        val out = ByteArrayOutputStream()
        data.collect { out.write(it) }
        putObject(key, out.toByteArray())
    }

    suspend fun headObject(key: String): ObjectInfo? =
        getObjectAsByteArrayOrNull(key)?.let { ObjectInfo(it.size.toLong()) }

    suspend fun doesObjectExist(key: String): Boolean = headObject(key) != null

    /** Copies the object [sourceKey] of [source] (which may be this store) to [destinationKey] of this store. */
    suspend fun copyObjectFrom(source: ObjectStore, sourceKey: String, destinationKey: String) {
        val data = source.getObjectAsByteArrayOrNull(sourceKey) ?: throw NotFoundException("Object $sourceKey not found")
        putObject(destinationKey, data)
    }

    suspend fun deleteObjects(keys: List<String>) {
        keys.forEach { deleteObject(it) }
    }
}
