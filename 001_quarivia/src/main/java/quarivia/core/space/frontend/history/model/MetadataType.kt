/*
 * Serializable enum that tells directory metadata apart from file metadata.
 */
package quarivia.core.space.frontend.history.model

import kotlinx.serialization.Serializable

@Serializable
enum class MetadataType {
    DIRECTORY,
    FILE
}
