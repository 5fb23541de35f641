package quarivia.core.util.error

/**
 * Standard error codes
 */
public enum class StandardErrorCode {
  /**
   * Request properties were invalid.
   */
  INVALID_ARGUMENT,

  /**
   * Ex. resource could not be found or device id was invalid.
   */
  NOT_FOUND,

  /**
   * Resource was found, but couldn't be saved.
   */
  ALREADY_EXISTS,

  /**
   * Requestor wasn't allowed to perform the request.
   */
  PERMISSION_DENIED,

  /**
   * A service-specific error code.
   */
  FAILED_PRECONDITION,

  /**
   * Request couldn't be authenticated.
   */
  UNAUTHENTICATED,

  /**
   * For internal errors.
   */
  UNAVAILABLE
}
