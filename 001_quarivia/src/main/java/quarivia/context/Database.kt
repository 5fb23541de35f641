package quarivia.context

import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import javax.sql.DataSource
import kotlin.io.readText
import org.h2.jdbcx.JdbcDataSource
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.LoggerFactory
import quarivia.context.config.setting.SettingsTable
import quarivia.space.frontend.metadata.cache.MetadataTable
import quarivia.sync.filestate.FileStateTable
import quarivia.sync.syncconnection.SyncConnectionTable

/**
 * H2 database provisioning
 *
 * @property dbDir database directory
 */
class Database(private val dbDir: Path) : AutoCloseable {

    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * Database data source
     */
    private val dataSource: DataSource = connectDataSource()

    /**
     * Main database
     */
    private val mainDatabase = connectMainDatabase()

    override fun close() {
        log.debug("Closing database")
        dataSource.connection.use { connection -> connection.createStatement().execute("SHUTDOWN") }
    }

    /**
     * Starts a new application database transaction
     *
     * @param transactionIsolation isolation level (default: `Connection.TRANSACTION_READ_COMMITTED`)
     * @param statement code to be executed in transaction context
     */
    fun <T> transaction(transactionIsolation: Int = Connection.TRANSACTION_READ_COMMITTED,
                        statement: Transaction.() -> T): T {
        return transaction(transactionIsolation = transactionIsolation, readOnly = false,
            db = mainDatabase) { maxAttempts = 1; statement() }
    }

    /**
     * Starts a new suspended database transaction
     *
     * @param transactionIsolation isolation level (default: `Connection.TRANSACTION_READ_COMMITTED`)
     * @param statement code to be executed in transaction context
     */
    suspend fun <T> suspendedTransaction(transactionIsolation: Int = Connection.TRANSACTION_READ_COMMITTED,
                                         statement: suspend Transaction.() -> T): T {
        return newSuspendedTransaction(db = mainDatabase, transactionIsolation = transactionIsolation, statement = statement)
    }

    /**
     * Connects and configures the database data source
     */
    private fun connectDataSource(): JdbcDataSource {
        // create directory if it does not already exist
        if (Files.notExists(dbDir)) {
            log.debug("Creating database directory $dbDir (and disabling copy-on-write)")
            Files.createDirectories(dbDir)
            disableCopyOnWrite(dbDir) // disable copy-on-write
        }

        return JdbcDataSource().also {
            it.setURL(getJdbcUrl(dbDir, "main"))
        }
    }

    /**
     * Connect to main database
     */
    private fun connectMainDatabase(): org.jetbrains.exposed.sql.Database {
        val database = org.jetbrains.exposed.sql.Database.connect(dataSource)

        transaction(database) {
            SchemaUtils.create(FileStateTable)
            SchemaUtils.create(MetadataTable)
            SchemaUtils.create(SettingsTable)
            SchemaUtils.create(SyncConnectionTable)
        }

        return database
    }

    /**
     * Constructs H2 database JDBC connection URL
     *
     * @param appDataPath application data path (undefined if database is in-memory)
     * @param dbName database name
     */
    private fun getJdbcUrl(appDataPath: Path?, dbName: String): String {
        val options = ";MODE=MySQL;DB_CLOSE_DELAY=-1"

        return if (appDataPath != null) {
            val dbPath = appDataPath.resolve(dbName).toString()

            // on-disk database
            "jdbc:h2:file:$dbPath$options"
        } else {
            // in-memory database
            "jdbc:h2:mem:$dbName$options"
        }
    }

    /**
     * Disable copy-on-write data protection from Btrfs, CoW-enabled partitions, etc
     */
    private fun disableCopyOnWrite(dir: Path) {
        try {
            // set the `+C` attribute (no copy-on-write) on newly created directory
            execute("chattr", "+C", dir.toAbsolutePath().toString()).reader().use { it.readText() }.trim()
                .let { chattrResponse ->
                    if (chattrResponse != "") {
                        log.debug("Disabling copy-on-write not possible: $chattrResponse")
                    }
                }
        } catch (e: IOException) {
            log.debug("Disabling copy-on-write not possible: $e")
        }
    }

    /**
     * Executes a command
     *
     * @param command command to execute
     * @return command output
     */
    private fun execute(vararg command: String): InputStream {
        ProcessBuilder()
            .command(command.toMutableList())
            .redirectErrorStream(true)
            .start()
            .also { process ->
                // we do not write to the process input, so we close it immediately
                process.outputStream.close()

                return process.inputStream
            }
    }
}
