package quarivia.context.config.setting

import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID

class SettingEntity(id: EntityID<Int>) : IntEntity(id) {

    companion object : IntEntityClass<SettingEntity>(SettingsTable) {

        fun find(name: String): SettingEntity? {
            return find { SettingsTable.name eq name }.firstOrNull()
        }

        // Updates an existing setting, or creates it when none is stored under this name
        fun store(name: String, value: String) {
            find(name)?.let { it.value = value } ?: new { this.name = name; this.value = value }
        }

    }

    var name by SettingsTable.name
    var value by SettingsTable.value

}
