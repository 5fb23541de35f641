package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.Transaction

// Transaction block that only runs the wrapped suspending function; the transaction itself is not used
internal class H2MetadataCacheTransactionClosure2(private val func: suspend () -> Any?) : suspend (Transaction) -> Any? {
    override suspend fun invoke(transaction: Transaction): Any? =
        func()
}
