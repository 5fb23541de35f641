/*
 * Holds the application's data directory and creates its db, key and log subdirectories on
 * construction. A process-wide instance is built on first read unless one was assigned earlier. It
 * defaults to QUARIVIA_DATA_DIR, or else .quarivia in the home dir.
 */
package quarivia.context

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import quarivia.isUnitTest
import quarivia.sync.io.PlatformFileManager

class AppDataFolder(
    val dir: Path,
) {
    val dbDir = dir.resolve("db")
    val keyDir = dir.resolve("key")
    val logDir = dir.resolve("log")

    init {
        // Directories that already exist are left in place, so constructing twice on one path
        // works.
        Files.createDirectories(dbDir)
        Files.createDirectories(keyDir)
        Files.createDirectories(logDir)
    }

    companion object {
        private var sharedInstance: AppDataFolder? = null
        var instance: AppDataFolder
            get() {
                if (sharedInstance == null) {
                    sharedInstance = createDefault()
                }
                return sharedInstance!!
            }
            set(value) { sharedInstance = value }

        private fun createDefault(): AppDataFolder {
            // Refuses the default under unit tests, so tests must assign instance first.
            if (isUnitTest) {
                throw IllegalStateException("tests should not write into user's home dir")
            }
            val defaultDir = PlatformFileManager.getInstance().getHomeDir().resolve(".quarivia").toAbsolutePath()
            // QUARIVIA_DATA_DIR overrides the default location in the user's home dir
            val appDataDir = System.getenv("QUARIVIA_DATA_DIR")?.let { Paths.get(it).toAbsolutePath() } ?: defaultDir
            return AppDataFolder(appDataDir)
        }
    }
}
