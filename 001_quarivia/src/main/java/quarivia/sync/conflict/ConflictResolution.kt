/*
 * Two-constant enum of resolution choices; it holds no data or behaviour itself.
 */
package quarivia.sync.conflict

enum class ConflictResolution {
    BACKUP_AND_OVERWRITE_LOCAL,
    OVERWRITE_REMOTE
}
