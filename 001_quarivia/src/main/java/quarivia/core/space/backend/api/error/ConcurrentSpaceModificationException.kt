package quarivia.core.space.backend.api.error

import quarivia.core.util.error.FailedPreconditionException

/**
 * The space was modified concurrently; [fineCode] is a [quarivia.core.space.backend.api.PutMetadataError] name
 * and [details] the current root directory hash (for OUTDATED_ROOT).
 */
class ConcurrentSpaceModificationException(fineCode: String, details: String? = null) :
    FailedPreconditionException(errorDetails = details, fineCode = fineCode)
