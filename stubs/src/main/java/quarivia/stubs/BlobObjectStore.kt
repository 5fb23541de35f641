// Part of the stand-in for the vendor's cloud backend (for local runs and tests): an ObjectStore over one
// container of the jclouds blob store that S3Proxy serves, so the space backend and S3 share their objects.
package quarivia.stubs

import org.jclouds.blobstore.BlobStore
import org.jclouds.blobstore.domain.StorageType
import org.jclouds.blobstore.options.CopyOptions
import org.jclouds.blobstore.options.ListContainerOptions
import quarivia.core.objectstore.ObjectInfo
import quarivia.core.objectstore.ObjectStore

class BlobObjectStore(private val blobStore: BlobStore, private val container: String) : ObjectStore {

    override suspend fun getObjectAsByteArrayOrNull(key: String): ByteArray? =
        blobStore.getBlob(container, key)?.payload?.openStream()?.use { it.readBytes() }

    override suspend fun putObject(key: String, data: ByteArray) {
        blobStore.putBlob(container, blobStore.blobBuilder(key).payload(data).build())
    }

    override suspend fun deleteObject(key: String) = blobStore.removeBlob(container, key)

    override suspend fun deleteRecursive(keyPrefix: String) = deleteObjects(keys(keyPrefix))

    override suspend fun doAnyObjectsExist(keyPrefix: String): Boolean = keys(keyPrefix).isNotEmpty()

    override suspend fun headObject(key: String): ObjectInfo? = blobStore.blobMetadata(container, key)?.let { ObjectInfo(it.size!!) }

    // Copies inside the blob store, without reading the content into memory
    override suspend fun copyObjectFrom(source: ObjectStore, sourceKey: String, destinationKey: String) {
        if (source !is BlobObjectStore || source.headObject(sourceKey) == null) {
            return super.copyObjectFrom(source, sourceKey, destinationKey)
        }
        blobStore.copyBlob(source.container, sourceKey, container, destinationKey, CopyOptions.NONE)
    }

    private fun keys(prefix: String): List<String> {
        val keys = mutableListOf<String>()
        var marker: String? = null
        do {
            val options = ListContainerOptions.Builder.prefix(prefix).recursive()
            marker?.let { options.afterMarker(it) }
            val page = blobStore.list(container, options)
            page.filter { it.type == StorageType.BLOB }.mapTo(keys) { it.name }
            marker = page.nextMarker
        } while (marker != null)
        return keys
    }
}
