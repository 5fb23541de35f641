/*
 * Setting keys whose constant names look up SettingEntity rows, as ClientConfig does.
 */
package quarivia.context.config.community

enum class CommunitySetting {
    COMMUNITY_CONFIG,
    COMMUNITY_USAGE
}
