package pro.dorlebex.app

import java.net.URLDecoder

// OAuth callback recovery for dorlebex://integration. Everything hostile folds into
// null.
object IntegrationReturn {
    /** The SPA hash-router route that opens integration settings. */
    const val HASH = "settings=integrations"

    /** Page-bound wake after delivery: dispatches the kx-integration event. */
    const val WAKE_JS = "window.dispatchEvent(new Event('kx-integration'));"

    private val PROVIDER = Regex("^[a-z0-9_-]{1,32}$")
    private val STATE = Regex("^[A-Za-z0-9._~-]{1,512}$")
    private val CODE = Regex("^[A-Za-z0-9._~/+=-]{1,2048}$")
    private val STATUS = Regex("^[a-z_]{1,32}$")
    private const val PREFIX = "dorlebex://integration?"
    private const val MAX_URI = 4096

    data class Parsed(
        val provider: String,
        val state: String?,
        val code: String?,
        val status: String?
    )

    /** Admit exactly dorlebex://integration?<params> (or the same params under
     *  [httpsPrefix]) with ONE well-formed param set: provider plus EITHER
     *  state+code OR status. No fragment, no repeated params, no undecodable
     *  values; unknown params are ignored. Everything else null. */
    fun parse(uri: String?, httpsPrefix: String? = null): Parsed? {
        if (uri == null || uri.length > MAX_URI || uri.contains('#')) return null
        val prefix = listOfNotNull(PREFIX, httpsPrefix).firstOrNull(uri::startsWith) ?: return null
        val vals = HashMap<String, String>()
        for (pair in uri.substring(prefix.length).split('&')) {
            val eq = pair.indexOf('=')
            if (eq <= 0) continue
            val k = pair.substring(0, eq)
            if (k != "provider" && k != "state" && k != "code" && k != "status") continue
            val v = try {
                URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            } catch (_: Exception) {
                return null
            }
            if (vals.put(k, v) != null) return null  // duplicate param: reject
        }
        val provider = vals["provider"]?.takeIf { PROVIDER.matches(it) } ?: return null
        val state = vals["state"]
        val code = vals["code"]
        val status = vals["status"]
        return when {
            status != null -> if (state == null && code == null && STATUS.matches(status))
                Parsed(provider, null, null, status) else null
            state != null && code != null ->
                if (STATE.matches(state) && CODE.matches(code)) Parsed(provider, state, code, null) else null
            else -> null
        }
    }

    /** URL of the integrations settings route on [serverUrl]. */
    fun integrationsUrl(serverUrl: String): String =
        serverUrl.trimEnd('/') + "/#" + HASH
}
