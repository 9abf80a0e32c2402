package pro.dorlebex.app

import org.json.JSONObject

/**
 * Политика сервера: редакция и разрешения на push и телеметрию.
 * Решения выводятся из этих полей через [fcmAllowed] и [telemetryAllowed].
 */
data class ShellPolicy(
    val edition: String,
    val push: Boolean,
    val pushGatewayOnly: Boolean,
    val appTelemetry: Boolean,
) {
    /** Прямой push через Firebase — только при push, без режима «только шлюз» и не в Enterprise. */
    val fcmAllowed: Boolean get() = push && !pushGatewayOnly && edition != "enterprise"

    /** Enterprise всегда off (даже при true). */
    val telemetryAllowed: Boolean get() = appTelemetry && edition != "enterprise"

    /**
     * fromJson parses through PushRules.policyOf, so key names here, such as "featuresPush", must
     * match it. The edition comparisons above are case-sensitive.
     */
    fun toJson(): String = JSONObject()
        .put("edition", edition)
        .put("featuresPush", push)
        .put("pushGatewayOnly", pushGatewayOnly)
        .put("appTelemetry", appTelemetry)
        .toString()

    companion object {
        fun fromJson(json: String?): ShellPolicy? = PushRules.policyOf(json)
    }
}
