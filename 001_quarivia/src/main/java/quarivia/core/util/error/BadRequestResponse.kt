package quarivia.core.util.error

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Standard error response
 *
 * @prop date a datetime string
 * @prop errorCode a standard error code as defined in [StandardErrorCode]
 * @prop fineCode a custom error code
 * @prop details a human-readable string that explains the error
 */
@Serializable
public data class BadRequestResponse(
  val date: String,
  val errorCode: String,
  val fineCode: String? = null,
  val details: String? = null
) {

  /**
   * Encodes this into a JSON string
   */
  public fun toJson(): String {
    return Json.encodeToString(serializer(), this)
  }

  /**
   * Converts this into a [StandardException] and throws it
   */
  @Throws(Exception::class)
  public fun toException(): StandardException {
    when (errorCode) {
      "INVALID_ARGUMENT" -> {
        throw InvalidArgumentException(
          errorDetails = details,
          date = parseDate(date)
        )
      }

      "PERMISSION_DENIED" -> {
        throw PermissionDeniedException(
          errorDetails = details,
          date = parseDate(date)
        )
      }

      "UNAUTHENTICATED" -> {
        throw UnauthenticatedException(
          errorDetails = details,
          date = parseDate(date)
        )
      }

      "FAILED_PRECONDITION" -> {
        throw FailedPreconditionException(
          errorDetails = details,
          fineCode = fineCode,
          date = parseDate(date)
        )
      }

      "NOT_FOUND" -> {
        throw NotFoundException(
          errorDetails = details,
          date = parseDate(date)
        )
      }

      "ALREADY_EXISTS" -> {
        throw AlreadyExistsException(
          errorDetails = details,
          date = parseDate(date)
        )
      }
    }
    throw Exception("Unsupported error code $errorCode")
  }

  private fun parseDate(str: String): Instant {
    return LocalDateTime.parse(str).toInstant(TimeZone.UTC)
  }
}
