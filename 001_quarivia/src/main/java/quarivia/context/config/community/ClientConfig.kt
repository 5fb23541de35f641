/*
 * Client configuration stored as JSON under the COMMUNITY_CONFIG setting. loadFromDb reads the raw
 * string inside a database transaction and decodes it afterwards. It returns null when the setting
 * is missing, and malformed JSON makes the decoder throw.
 */
package quarivia.context.config.community

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import quarivia.context.Database
import quarivia.context.config.setting.SettingEntity

@Serializable
@Suppress("UNUSED")
data class ClientConfig(val clientId: String, val sshConfig: SshConfig, val termsAccepted: Boolean?) {
    companion object {
        fun loadFromDb(db: Database): ClientConfig? {
            return db.transaction {
                SettingEntity.find(CommunitySetting.COMMUNITY_CONFIG.name)?.value
            }?.let {
                Json.decodeFromString(serializer(), it)
            }
        }
    }
}
