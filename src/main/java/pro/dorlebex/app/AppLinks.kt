/*
 * Accepts a link host only when it is a lowercase dotted hostname and the server URL is exactly
 * https plus that host, then builds link prefixes from it or runs a check on it.
 */
package pro.dorlebex.app

object AppLinks {
    const val AUTH_PATH = "/app/auth-return"

    const val INTEGRATION_PATH = "/app/integration-return"
    private val HOST = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")
    fun hostFor(serverUrl: String?, linkHost: String?): String? {
        if (serverUrl == null || linkHost == null || !HOST.matches(linkHost)) return null
        if (serverUrl.trimEnd('/') != "https://$linkHost") return null
        return linkHost
    }
    fun prefix(serverUrl: String?, linkHost: String?, path: String): String? =
        hostFor(serverUrl, linkHost)?.let { "https://$it$path?" }
    fun request(serverUrl: String?, linkHost: String?, verified: (String) -> Boolean): Boolean =
        hostFor(serverUrl, linkHost)?.let(verified) ?: false
}
