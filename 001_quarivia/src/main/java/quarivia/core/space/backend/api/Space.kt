package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import quarivia.core.util.Entity

@Serializable
data class Space(

    /** The unique id of this space. */
    override val id: Int,

    /** The id of the user that created this space. */
    val userId: Int,

    /** The hidden space data is encrypted. */
    val encrypted: Boolean,

    /** The spaces files are versioned. */
    val versioned: Boolean,

    /** Hash used to retrieve the root directory of this space. */
    val rootDirectoryHash: String,

    /** The latest commit id of this space. */
    val commitId: Int,

    /** The latest commit id of this space that has already been received
     * and signed by the attestation server. */
    val latestAttestedCommitId: Int? = null,

    /**
     * Name of the space.
     */
    val name: String? = null,

    /** Total sum of files in all directories of that space */
    val filesTotal: Int = 0,

    /** Total sum of directories in that space */
    val directoriesTotal: Int = 0,

    /** Total sum of content sizes in that space [byte] */
    val contentSizeTotal: Long = 0L,

): Entity {
    override fun toString(): String = id.toString()

    companion object

}
