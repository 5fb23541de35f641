package quarivia.core.objectstore

import quarivia.core.space.model.FileMetadata

/**
 * Builds the object keys. Everything of a space is kept under [getSpacePrefix]:
 * `space/<spaceId>/dir/<hash>`, `space/<spaceId>/file/<hash>`, `space/<spaceId>/content/<file hash>`
 * and `space/<spaceId>/upload/<keyId or "plain">/<content hash>`.
 */
class ObjectLocator {

    fun getSpacePrefix(spaceId: Int): String = "space/$spaceId/"

    fun getDirKey(spaceId: Int, hash: String): String = getSpacePrefix(spaceId) + ObjectType.DIRECTORY.path + "/" + hash

    fun getFileKey(spaceId: Int, hash: String): String = getSpacePrefix(spaceId) + ObjectType.FILE.path + "/" + hash

    /** Content is kept per file, so deleting a file's content never removes content another file claimed. */
    fun getContentKey(spaceId: Int, file: FileMetadata): String =
        getSpacePrefix(spaceId) + ObjectType.CONTENT.path + "/" + file.hash

    fun getUploadKey(spaceId: Int, keyId: Int?, contentHash: String): String =
        getSpacePrefix(spaceId) + ObjectType.UPLOAD.path + "/" + (keyId ?: "plain") + "/" + contentHash

    fun getAttestationKey(attestationId: Int): String = "attestation/$attestationId"

    fun getSpaceIndexKey(): String = "spaces"
}
