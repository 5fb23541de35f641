/*
 * Database table of settings that holds one text value for each unique name.
 */
package quarivia.context.config.setting

import org.jetbrains.exposed.dao.id.IntIdTable

object SettingsTable : IntIdTable("SETTINGS") {
    val name = varchar("NAME", 255).uniqueIndex()
    val value = text("VALUE")
}
