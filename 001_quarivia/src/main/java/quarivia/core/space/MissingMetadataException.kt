package quarivia.core.space

import quarivia.core.util.error.NotFoundException

/**
 * A directory or file metadata object is missing
 */
class MissingMetadataException(message: String) : NotFoundException(message)
