/*
 * Defines a base exception that carries a StandardErrorCode, human-readable details, an optional
 * fine code and a date, plus one open subclass for each code it uses. Each subclass fixes its code
 * and passes its other arguments through to the base. Only FailedPreconditionException forwards a
 * fine code; the others always pass null. The date defaults to the moment the exception is built.
 */
package quarivia.core.util.error

import kotlinx.datetime.Instant
import quarivia.core.util.nowUtc

/**
 * Base of the errors a server sends back as a [BadRequestResponse] and [BadRequestResponse.toException] rebuilds.
 *
 * @prop errorCode the [StandardErrorCode] of this error
 * @prop errorDetails a human-readable string that explains the error
 * @prop fineCode a custom error code
 * @prop date when the error occurred
 */
open class StandardException(
    val errorCode: StandardErrorCode,
    message: String? = null,
    val errorDetails: String? = message,
    val fineCode: String? = null,
    val date: Instant = nowUtc(),
    cause: Throwable? = null
) : Exception(message ?: errorDetails ?: fineCode, cause) {
    /**
     * Read-only alias of errorDetails.
     */
    val details: String? get() = errorDetails
}

/**
 * errorDetails defaults to message, so passing only a message fills in both.
 */
open class InvalidArgumentException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, date: Instant = nowUtc()
) : StandardException(StandardErrorCode.INVALID_ARGUMENT, message, errorDetails, null, date, cause)

open class NotFoundException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, date: Instant = nowUtc()
) : StandardException(StandardErrorCode.NOT_FOUND, message, errorDetails, null, date, cause)

open class AlreadyExistsException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, date: Instant = nowUtc()
) : StandardException(StandardErrorCode.ALREADY_EXISTS, message, errorDetails, null, date, cause)

open class PermissionDeniedException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, date: Instant = nowUtc()
) : StandardException(StandardErrorCode.PERMISSION_DENIED, message, errorDetails, null, date, cause)

/**
 * With message null, errorDetails "NAME_WRONG: dir" and fineCode "NAME_WRONG", as
 * InvalidMetadataException passes them, the Exception message becomes "NAME_WRONG: dir".
 */
open class FailedPreconditionException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, fineCode: String? = null,
    date: Instant = nowUtc()
) : StandardException(StandardErrorCode.FAILED_PRECONDITION, message, errorDetails, fineCode, date, cause)

open class UnauthenticatedException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, date: Instant = nowUtc()
) : StandardException(StandardErrorCode.UNAUTHENTICATED, message, errorDetails, null, date, cause)

open class UnavailableException(
    message: String? = null, cause: Throwable? = null, errorDetails: String? = message, date: Instant = nowUtc()
) : StandardException(StandardErrorCode.UNAVAILABLE, message, errorDetails, null, date, cause)
