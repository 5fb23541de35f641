package quarivia.sync

import java.time.Instant
import java.time.temporal.ChronoUnit

internal object SyncEngineSyncLoopStoreErrorClosure : (SyncEngine.Error) -> Boolean {
    override fun invoke(it: SyncEngine.Error): Boolean =
        it.date.until(Instant.now(), ChronoUnit.MINUTES) > 30
}
