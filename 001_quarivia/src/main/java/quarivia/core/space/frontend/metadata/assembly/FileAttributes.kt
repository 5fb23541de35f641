package quarivia.core.space.frontend.metadata.assembly

/**
 * Represents the file attributes which are stored inside de metadata.
 *
 * @property lastModifiedTime The [lastModifiedTime]
 * @property size The [size] in bytes
 * @property executable Is the file [executable]
 * @property writable Is the file [writable]
 */
data class FileAttributes(
    val lastModifiedTime: Long,
    val size: Long,
    val executable: Boolean?,
    val writable: Boolean?
)
