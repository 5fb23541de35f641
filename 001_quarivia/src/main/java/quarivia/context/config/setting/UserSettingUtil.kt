/*
 * Loads every stored setting into a name-to-value map within one transaction.
 */
package quarivia.context.config.setting

import quarivia.context.Database

object UserSettingUtil {

    fun loadSettings(db: Database): Map<String, String> {
        return db.transaction {
            // Rows sharing a name collapse; the last one iterated wins.
            SettingEntity.all().map { it.name to it.value }.toMap()
        }
    }

}
