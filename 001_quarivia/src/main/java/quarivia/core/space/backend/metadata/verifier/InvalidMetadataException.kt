package quarivia.core.space.backend.metadata.verifier

import quarivia.core.util.error.FailedPreconditionException

/**
 * The metadata sent was rejected for the reason [fineCode]; [metadata] is the object (or description) at fault.
 */
class InvalidMetadataException(fineCode: String, metadata: Any) :
    FailedPreconditionException(errorDetails = "$fineCode: $metadata", fineCode = fineCode)
