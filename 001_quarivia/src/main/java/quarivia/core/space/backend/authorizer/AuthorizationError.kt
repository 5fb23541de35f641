/*
 * Reasons a check refuses access; callers use each constant's name as the error code.
 */
package quarivia.core.space.backend.authorizer

enum class AuthorizationError {
    BAD_ROOT,
    BAD_OWNER,
    NO_READ_ACCESS,
    NO_WRITE_ACCESS
}
