package quarivia.context.analytics

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.Transaction
import quarivia.context.config.community.CommunitySetting
import quarivia.context.config.setting.SettingEntity

/**
 * Loads the stored usage summary, if one exists.
 */
internal object LoadUsageSummary : (Transaction) -> AnalyticsCollector.UsageSummary? {
    override operator fun invoke(transaction: Transaction): AnalyticsCollector.UsageSummary? {
        // load collected usage details from the database
        return SettingEntity.find(CommunitySetting.COMMUNITY_USAGE.name)?.value?.let { usageSummaryJson ->
            Json.decodeFromString(AnalyticsCollector.UsageSummary.serializer().nullable, usageSummaryJson)
        }
    }
}
