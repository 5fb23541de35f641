/*
 * Serializes a usage summary to JSON and saves it as the community usage setting, to run inside a
 * database transaction.
 */
package quarivia.context.analytics

import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.Transaction
import quarivia.context.config.community.CommunitySetting
import quarivia.context.config.setting.SettingEntity

/**
 * Store updated [AnalyticsCollector.UsageSummary] in application context database
 */
internal class StoreUsageSummary(private val usageSummary: AnalyticsCollector.UsageSummary) : (Transaction) -> AnalyticsCollector.UsageSummary {
    override operator fun invoke(transaction: Transaction): AnalyticsCollector.UsageSummary {
        // store usage details in the database
        val json = Json.encodeToString(AnalyticsCollector.UsageSummary.serializer(), usageSummary)

        // The summary is stored under the setting's enum name, the same key LoadUsageSummary reads
        // it from.
        SettingEntity.store(CommunitySetting.COMMUNITY_USAGE.name, json)

        // Hands the given summary back as the result of the transaction block.
        return usageSummary
    }
}
