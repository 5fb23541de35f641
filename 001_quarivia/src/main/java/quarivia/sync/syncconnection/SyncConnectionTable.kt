package quarivia.sync.syncconnection

import org.jetbrains.exposed.dao.id.IntIdTable

object SyncConnectionTable : IntIdTable("SYNC_CONNECTION") {
    val localDir = varchar("LOCAL_DIR", 4096).uniqueIndex()
    val spaceId = integer("SPACE_ID")
    val spaceDir = varchar("SPACE_DIR", 4096)
    val syncFrom = varchar("SYNC_FROM", 128).nullable()
    val syncIndex = integer("SYNC_INDEX").default(0)
    val syncTo = varchar("SYNC_TO", 128).nullable()
    val selection = varchar("SELECTION", 4096)
    val enabled = bool("ENABLED").default(true)
}
