package pro.dorlebex.app

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pure, Android-free core of the JS bridge: framing, the origin-pair gate,
 * and the closed method set. Everything in here is a function of plain values,
 * so it is unit-testable without a device.
 */
object BridgeRules {

    /** The injected object's name in the page: `window.DorlebexAndroid`. */
    const val NAME = "DorlebexAndroid"

    /**
     * The closed set of callable method names. A name not in the set is rejected
     * before it reaches a handler.
     */
    val METHODS = setOf(
        // navigation / server
        "state", "listServers", "switchServer",
        "addServer", "removeServer", "changeServer", "noteSignedIn", "onLoggedOut",
        // intake
        "takeIntake",
        "intakeFileChunk", "intakeFileDrop",
        // network type
        "networkType",
        // Save As pipe (begin/chunk/end/abort) + download bridge
        "saveBegin", "saveChunk", "saveEnd", "saveAbort", "downloadUrl",
        // biometric
        "biometricAvailable", "biometricAuthenticate",
        // window / system bars
        "setSecureWindow", "setSystemBars",
        // billing
        "billingReturn",
        // push
        "pushState", "pushEnable", "pushDisable",
        // telemetry
        "telemetryState", "telemetryAsk", "telemetryRevoke",
        // integration OAuth
        "startOAuth", "takeIntegrationReturn"
    )

    /** Upper bound on the length of an inbound message. */
    const val MAX_MESSAGE_CHARS = 2_801_324

    /** Method-invocation targets must be JSON-safe-integer ids. */
    private const val MAX_ID = 9_007_199_254_740_991L // 2^53 - 1

    /** Hard cap on positional args; more is a malformed / hostile page. */
    const val MAX_ARGS = 4

    /** One inbound call: a correlated Promise invocation (id != null) or a raw emit (id == null). */
    class Call(val id: Long?, val method: String, private val args: JSONArray) {
        /**
         * Null when the slot is missing or holds a non-string; a number is not turned into text.
         */
        fun str(i: Int): String? = args.opt(i) as? String
        /**
         * Only a JSON boolean true counts; the string "true" or the number 1 reads as false.
         */
        fun bool(i: Int): Boolean = args.opt(i) == true
        /**
         * Whole, non-negative numbers that fit an Int: 3 and 3.0 give 3, while 3.5, -1 and 3e10
         * give null.
         */
        fun index(i: Int): Int? = (args.opt(i) as? Number)?.toDouble()
            ?.takeIf { it >= 0 && it <= Int.MAX_VALUE.toDouble() && it == Math.floor(it) }?.toInt()
    }

    /**
     * The canonical origin key, or null for anything that is not a
     * plain http(s) origin. Lowercased scheme+host, default port elided, so the
     * same rule applied to a navigation URL and a source origin compares equal.
     */
    fun originOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // A malformed URL yields null instead of an exception.
        val u = try { URI(url.trim()) } catch (_: Exception) { return null }
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        // A userinfo component (https://user@host/) is an origin-ambiguity trick - refuse it.
        if (u.rawUserInfo != null) return null
        // No host means there is no origin to compare, so the URL is refused.
        val host = u.host?.lowercase(Locale.ROOT) ?: return null
        if (host.isEmpty()) return null
        val port = u.port
        val defaultPort = if (scheme == "https") 443 else 80
        return if (port == -1 || port == defaultPort) "$scheme://$host"
        else "$scheme://$host:$port"
    }

    /** The rule for a configured server URL (exact origin). */
    fun ruleFor(serverUrl: String?): String? = originOf(serverUrl)

    /**
     * THE gate. Accept a message only when the delivering frame is the TOP-LEVEL
     * main frame AND its origin equals the currently-configured origin.
     */
    fun accepts(sourceOrigin: String?, isMainFrame: Boolean, serverUrl: String?): Boolean {
        // A subframe is refused even when its origin matches.
        if (!isMainFrame) return false
        val rule = ruleFor(serverUrl) ?: return false
        return originOf(sourceOrigin) == rule
    }

    /**
     * Re-validate a grant before a promise resolves: the origin captured when the call
     * was accepted must still equal the current configured rule.
     */
    fun stillCurrent(acceptedOrigin: String?, serverUrl: String?): Boolean {
        // A null accepted origin never matches, even if a server is configured.
        val current = ruleFor(serverUrl) ?: return false // nothing configured -> refuse
        return acceptedOrigin != null && acceptedOrigin == current
    }

    /**
     * Parse one inbound message. Returns null for anything malformed, oversized,
     * has a non-string method, a method outside [METHODS], an unsafe id, or too
     * many args. A missing id is allowed (an emit without a promise).
     */
    fun parse(message: String?): Call? {
        if (message == null || message.length > MAX_MESSAGE_CHARS) return null
        val json = try { JSONObject(message) } catch (_: Exception) { return null }
        // A non-string "m", such as a number, is rejected rather than converted.
        val method = json.opt("m") as? String ?: return null
        if (method !in METHODS) return null

        // id: optional. present => a whole number in [0, 2^53-1]; strings/fractions/huge are rejected.
        val idRaw = json.opt("id")
        // A missing key gives null and counts as an emit. An explicit "id": null is
        // JSONObject.NULL, which falls to else and is rejected.
        val id: Long? = when (idRaw) {
            null -> null
            is Number -> {
                val d = idRaw.toDouble()
                // 2^53-1 is exact as a double, so the bound is precise; 1.5 fails the floor test.
                if (d < 0 || d > MAX_ID.toDouble() || d != Math.floor(d)) return null
                d.toLong()
            }
            else -> return null
        }

        val argsRaw = json.opt("a")
        val args = when (argsRaw) {
            // A missing "a" means no args; a non-array value, including null, rejects the call.
            null -> JSONArray()
            is JSONArray -> argsRaw
            else -> return null
        }
        // The count is checked after parsing, so the whole array is parsed first, bounded by
        // MAX_MESSAGE_CHARS.
        if (args.length() > MAX_ARGS) return null

        return Call(id, method, args)
    }

    /** Build a success reply: { id, r }. `r` null => JSON null. */
    fun reply(id: Long, value: Any?): String =
        JSONObject().put("id", id).put("r", value ?: JSONObject.NULL).toString()

    /** Build a failure reply: { id, e } with a code. */
    fun error(id: Long, code: String): String =
        JSONObject().put("id", id).put("e", code).toString()

    /**
     * Page-side hook that posts a `changeServer` call through `window.DorlebexAndroid`
     * to open the server setup.
     */
    val OPEN_SERVER_SETUP_JS =
        "window.__dorlebexOpenServerSetup = function () { var b = window.DorlebexAndroid; " +
        "if (b && typeof b.postMessage === 'function') b.postMessage(JSON.stringify({ m: 'changeServer', a: [] })); };"
}
