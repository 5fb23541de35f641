package quarivia.storage.differ

/**
 * A file at [path] (relative to the compared directory) that was added or modified, or [deleted].
 */
data class StorageFileChange(val path: String, val deleted: Boolean)
