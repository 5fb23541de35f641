package quarivia.core.space.backend.metadata.verifier

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.MetadataUtil
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.error.InvalidArgumentException

/**
 * Rules every metadata object and every new root directory must follow.
 * The hashes of name and date are checked only where the payload is not encrypted.
 */
object MetadataVerifier {

    /**
     * Checks that [newRoot] is a valid root directory following [oldRoot] (null for a new space, or when unknown):
     * it has a space config that never changes, an empty name, the next commit id and, in versioned spaces,
     * the old root as its ancestor.
     */
    fun verifyRootDirectoryChain(newRoot: DirectoryMetadata, oldRoot: DirectoryMetadata?) {
        val config = newRoot.spaceConfig ?: throw InvalidMetadataException("SPACE_CONFIG_MISSING", newRoot)
        verifyDirectory(newRoot, config)
        if (newRoot.nameHash != MetadataUtil.computeNameHash(config.salt, "")) {
            throw InvalidMetadataException("NAME_WRONG", newRoot)
        }
        if (oldRoot == null) {
            if (config.versioned && (newRoot.ancestor != null || newRoot.commitId != 0)) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", newRoot)
            }
            return
        }
        if (oldRoot.spaceConfig != config) {
            throw InvalidMetadataException("SPACE_CONFIG_CHANGED", newRoot)
        }
        if (newRoot.commitId != oldRoot.commitId + 1) {
            throw InvalidMetadataException("COMMIT_ID_WRONG", newRoot)
        }
        if (newRoot.ancestor != (if (config.versioned) oldRoot.hash else null)) {
            throw InvalidMetadataException("ANCESTOR_WRONG", newRoot)
        }
    }

    fun verifyDirectory(dir: DirectoryMetadata, spaceConfig: SpaceConfig) {
        verifyKeyId(dir.keyId, spaceConfig, dir)
        if (!dir.payload.encrypted) {
            verifyHashes(dir.nameHash, dir.name, dir.dateHash, dir.date, spaceConfig, dir)
        }
    }

    fun verifyFile(file: FileMetadata, spaceConfig: SpaceConfig) {
        verifyKeyId(file.keyId, spaceConfig, file)
        if (file.size < 0) {
            throw InvalidMetadataException("SIZE_WRONG", file)
        }
        if (!file.payload.encrypted) {
            verifyHashes(file.nameHash, file.name, file.dateHash, file.date, spaceConfig, file)
        }
    }

    /**
     * A file or directory name is a single, non-empty path segment.
     */
    fun validatePathName(name: String) {
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/')) {
            throw InvalidArgumentException("Invalid name '$name'")
        }
    }

    // Metadata of encrypted spaces must name a key, the others must not
    private fun verifyKeyId(keyId: Int?, spaceConfig: SpaceConfig, metadata: Any) {
        if ((keyId != null) != spaceConfig.encrypted) {
            throw InvalidMetadataException("KEY_ID_WRONG", metadata)
        }
    }

    private fun verifyHashes(nameHash: String, name: String, dateHash: String, date: Long, config: SpaceConfig, metadata: Any) {
        if (nameHash != MetadataUtil.computeNameHash(config.salt, name)) {
            throw InvalidMetadataException("NAME_HASH_WRONG", metadata)
        }
        if (dateHash != MetadataUtil.computeDateHash(config.salt, date)) {
            throw InvalidMetadataException("DATE_HASH_WRONG", metadata)
        }
    }
}
