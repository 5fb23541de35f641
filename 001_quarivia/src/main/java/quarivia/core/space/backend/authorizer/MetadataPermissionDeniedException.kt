package quarivia.core.space.backend.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.PermissionDeniedException

/**
 * Writing [dir] is not allowed for the reason [authorizationError]
 */
class MetadataPermissionDeniedException(authorizationError: String, dir: DirectoryMetadata) :
    PermissionDeniedException("$authorizationError: directory ${dir.hash}")
