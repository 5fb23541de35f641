package quarivia.sync

import java.time.Instant
import java.time.temporal.ChronoUnit

internal object IsOlderThan30Minutes : (SyncEngine.Error) -> Boolean {
    override fun invoke(error: SyncEngine.Error): Boolean =
        error.date.until(Instant.now(), ChronoUnit.MINUTES) > 30
}
