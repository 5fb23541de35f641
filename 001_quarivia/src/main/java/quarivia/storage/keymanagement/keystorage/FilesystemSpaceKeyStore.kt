/*
 * Stores each space key as plain JSON of the SpaceKey under keysDir, with one subdirectory per
 * space and one file per key id. For example, key 3 of space 7 lives at keysDir/7/3.
 */
package quarivia.storage.keymanagement.keystorage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.keystore.SpaceKeyStore

class FilesystemSpaceKeyStore(private val keysDir: Path): SpaceKeyStore {
    private val log = LoggerFactory.getLogger(javaClass)

    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? {
        log.debug("Loading key $spaceKeyId (space $spaceId)")
        val keyPath = keysDir.resolve(spaceId.toString()).resolve(spaceKeyId.toString())
        // A missing file yields null; a file that exists but is malformed makes decoding throw.
        if (Files.exists(keyPath)) {
            return Json.decodeFromString(Files.readString(keyPath))
        }
        return null
    }

    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        log.debug("Storing key ${spaceKey.id} (space $spaceId)")
        val spaceKeysDir = keysDir.resolve(spaceId.toString())
        // Creates the space directory on first use and does nothing if it already exists.
        Files.createDirectories(spaceKeysDir)
        val keyPath = spaceKeysDir.resolve(spaceKey.id.toString())
        val spaceKeySerialized = Json.encodeToString(spaceKey)
        // CREATE_NEW makes a second store of the same key id in the same space throw instead of
        // overwriting the file.
        Files.write(keyPath, spaceKeySerialized.toByteArray(), StandardOpenOption.CREATE_NEW)
    }
}
