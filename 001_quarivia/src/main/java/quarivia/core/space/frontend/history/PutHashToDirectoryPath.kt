/*
 * Callback that records a directory path under a string key in a shared map; a repeated key
 * replaces the earlier path.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.path.DirectoryPath

internal class PutHashToDirectoryPath(
    private val map: MutableMap<String, DirectoryPath>,
) : (String, DirectoryPath) -> Unit {
    override fun invoke(key: String, value: DirectoryPath) {
        map.put(key, value)
    }
}
