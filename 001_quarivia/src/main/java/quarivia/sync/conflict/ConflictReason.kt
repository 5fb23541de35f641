/*
 * Plain enum of two constants, carrying no fields, methods or ordering logic.
 */
package quarivia.sync.conflict

enum class ConflictReason {
    REMOTE_CHANGE,
    CHANGE_NOT_ALLOWED
}
