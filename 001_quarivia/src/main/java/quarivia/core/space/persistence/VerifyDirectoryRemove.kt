/*
 * Binds a backend and a space into a two-argument callback that hands a removed directory and its
 * parent to the backend's authorizer for its remove check.
 */
package quarivia.core.space.persistence

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

internal class VerifyDirectoryRemove(private val backend: PersistingSpaceBackend,
                                                         private val space: Space)
  : (DirectoryMetadata, DirectoryMetadata) -> Unit {

  override fun invoke(removedDir: DirectoryMetadata, parentDir: DirectoryMetadata) {
    backend.authorizer.verifyDirectoryRemove(space, removedDir, parentDir)
  }
}
