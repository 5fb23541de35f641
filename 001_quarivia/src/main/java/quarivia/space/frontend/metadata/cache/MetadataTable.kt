/*
 * Exposed mapping of the METADATA table, whose rows each hold a long DATE and a blob VALUE under a
 * space id, one-character type and key.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.statements.api.ExposedBlob

object MetadataTable : Table("METADATA") {
    val spaceId: Column<Int> = integer("SPACE_ID")
    val type: Column<String> = varchar("TYPE", 1)
    val key: Column<String> = varchar("KEY", 64)
    val date: Column<Long> = long("DATE")
    val value: Column<ExposedBlob> = blob("VALUE")

    /**
     * The composite key allows one row per (spaceId, type, key), so repeating that triple is
     * rejected.
     */
    override val primaryKey = PrimaryKey(spaceId, type, key, name = "PK_METADATA")
}
