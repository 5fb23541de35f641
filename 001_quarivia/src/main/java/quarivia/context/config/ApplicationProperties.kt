/*
 * Merges bundled defaults, a per-user file in the app data folder and an optional classpath
 * override into one map, which typed getters read. Writes touch only the per-user file:
 * setLocalProperty and removeLocalProperty rewrite it and then reload the whole map, so getters
 * see the change at once. The init block loads the map before any getter can run.
 */
package quarivia.context.config

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Properties

import org.slf4j.LoggerFactory

import quarivia.context.AppDataFolder
import quarivia.context.BackendType

class ApplicationProperties {
    private val log = LoggerFactory.getLogger(this::class.java)
    /**
     * Replaced as a whole on each reload rather than edited in place.
     */
    private lateinit var applicationProperties: Map<String, String>

    init {
        reload()
    }

    val backendType: BackendType? get() {
        // A missing key gives null, but a value that does not exactly match a BackendType constant
        // name makes valueOf throw IllegalArgumentException.
        return applicationProperties["backend_type"]?.let { BackendType.valueOf(it) }
    }

    val backendApiEndpoint: String get() {
        // Throws NullPointerException when none of the three sources defines the key.
        return applicationProperties["backend_api_endpoint"]!!
    }

    val environmentName: String get() {
        return applicationProperties["environment_name"]!!
    }

    var login: String? get() {
        return applicationProperties["login"]
    }

    set(value) {
        // Null is rejected with NullPointerException, so clearing the login has to go through
        // removeLocalProperty.
        setLocalProperty("login", value!!)
    }

    val seed: String? get() {
        return applicationProperties["seed"]
    }

    fun getWebsiteDomain(): String {
        return applicationProperties["website_domain"]!!
    }

    private fun getLocalPropertiesFile(): Path {
        return AppDataFolder.instance.dir.resolve("application.properties").toAbsolutePath()
    }

    private fun reload() {
        applicationProperties = loadApplicationProperties()
    }

    fun removeLocalProperty(key: String) {
        log.debug("Removing property '$key'")

        val localPropsFile = getLocalPropertiesFile()
        // When the file is absent nothing is written, though the map is still reloaded.
        if (Files.exists(localPropsFile)) {
            val props = Properties()
            Files.newInputStream(localPropsFile).use {
                props.load(it)
            }
            // Only the per-user entry goes, so a key that is also in the bundled defaults or the
            // classpath override still reads back after the reload.
            props.remove(key)
            Files.newBufferedWriter(localPropsFile).use {
                props.store(it, "")
            }
        }
        reload()
    }

    fun setLocalProperty(key: String, value: String) {
        log.debug("Setting local property '$key'")

        val localPropsFile = getLocalPropertiesFile()
        val props = Properties()
        if (Files.exists(localPropsFile)) {
            Files.newInputStream(localPropsFile).use {
                props.load(it)
            }
        }
        props.setProperty(key, value)
        // The entries loaded above are written back with the new one, and CREATE makes the file on
        // first use.
        Files.newBufferedWriter(localPropsFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).use {
            props.store(it, "")
        }

        reload()
    }

    // Later sources override values loaded from earlier ones.
    private fun loadApplicationProperties(): Map<String, String> {
        val props = Properties()
        log.debug("Loading default application properties")
        javaClass.getResourceAsStream("/application.properties")?.use {
            props.load(it)
        }

        val localPropsFile = getLocalPropertiesFile()
        if (Files.exists(localPropsFile)) {
            log.debug("Loading application properties from $localPropsFile")
            Files.newInputStream(localPropsFile).use {
                props.load(it)
            }
        }


        // This source loads last, so it wins even over setLocalProperty: with login=a here,
        // setting login to b still reads back a.
        javaClass.getResourceAsStream("/application.local.properties")?.use {
            log.debug("Loading application properties from application.local.properties")
            props.load(it)
        }
        // Properties loaded from streams hold only String keys and values, which is what makes
        // this unchecked cast hold.
        return props.toMap() as Map<String, String>
    }
}
