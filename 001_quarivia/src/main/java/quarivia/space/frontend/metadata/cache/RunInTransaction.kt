package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.Transaction

// Transaction block that only runs the wrapped suspending function; the transaction itself is not used
internal class RunInTransaction<T>(private val func: suspend () -> T) : suspend (Transaction) -> T {
    override suspend fun invoke(transaction: Transaction): T =
        func()
}
