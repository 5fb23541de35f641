/*
 * Callback that records a file path under a string key in a shared map; a repeated key replaces
 * the earlier path.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.path.FilePath

internal class PutHashToFilePath(
    private val map: MutableMap<String, FilePath>,
) : (String, FilePath) -> Unit {
    override fun invoke(key: String, value: FilePath) {
        map.put(key, value)
    }
}
