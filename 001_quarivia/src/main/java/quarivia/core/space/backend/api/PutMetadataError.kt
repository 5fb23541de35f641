/*
 * Two error kinds for metadata puts: outdated root and concurrent modification.
 */
package quarivia.core.space.backend.api

enum class PutMetadataError {
    OUTDATED_ROOT,
    CONCURRENT_MODIFICATION
}
