/*
 * Binds a backend and a space into a two-argument callback that hands an added directory and its
 * parent to the backend's authorizer for its add check.
 */
package quarivia.core.space.persistence

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

internal class VerifyDirectoryAdd(private val backend: PersistingSpaceBackend,
                                                         private val space: Space)
  : (DirectoryMetadata, DirectoryMetadata) -> Unit {

  override fun invoke(addedDir: DirectoryMetadata, parentDir: DirectoryMetadata) {
    backend.authorizer.verifyDirectoryAdd(space, addedDir, parentDir)
  }
}
