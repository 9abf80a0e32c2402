/*
 * Fetches a server's /api/policy endpoint and hands the body to parsers for either an edition
 * label or a shell policy. Both public calls share one fetch routine that follows redirects by
 * hand, checking each hop with ServerList.redirectTarget, and caps wait time and body size. A
 * non-200 status, a rejected redirect or too many hops yields null.
 */
package pro.dorlebex.app

import java.net.HttpURLConnection
import java.net.URL

object ServerProbe {

    private const val TIMEOUT_MS = 8000
    private const val MAX_BYTES = 64 * 1024
    private const val MAX_REDIRECTS = 3

    // GET {baseUrl}/api/policy -> edition label or null
    fun fetchEdition(baseUrl: String): String? = ServerList.parsePolicyEdition(fetchBody(baseUrl))

    // GET {baseUrl}/api/policy -> parsed shell policy or null
    fun fetchPolicy(baseUrl: String): ShellPolicy? = PushRules.parsePolicy(fetchBody(baseUrl))

    // GET following at most MAX_REDIRECTS redirects by hand, each checked by ServerList.redirectTarget;
    // the body is read up to MAX_BYTES
    private fun fetchBody(baseUrl: String): String? {
        var target = baseUrl.trimEnd('/') + "/api/policy"
        // One first request plus up to MAX_REDIRECTS hops; if the fourth response is still a
        // redirect, the loop ends at the final null.
        repeat(MAX_REDIRECTS + 1) {
            val url = try {
                URL(target)
            } catch (e: Exception) {
                return null
            }
            if (url.protocol != "http" && url.protocol != "https") return null

            val conn = (url.openConnection() as? HttpURLConnection) ?: return null
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                // Redirects are followed by hand so each hop goes through redirectTarget's host
                // and scheme checks.
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", "application/json")

                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location") ?: return null
                    target = ServerList.redirectTarget(target, loc) ?: return null
                    return@repeat // next iteration follows
                }
                if (code != 200) return null

                return conn.inputStream.use { input ->
                    val buf = ByteArray(MAX_BYTES)
                    var read = 0
                    var n = 0
                    // Stops when the buffer fills or read returns -1, so a longer body is cut at
                    // MAX_BYTES.
                    while (read < MAX_BYTES && n >= 0) {
                        n = input.read(buf, read, MAX_BYTES - read)
                        if (n >= 0) read += n
                    }
                    String(buf, 0, read, Charsets.UTF_8)
                }
            } catch (e: Exception) {
                return null
            } finally {
                // Runs on every exit, including the redirect continue, so each hop's connection is
                // closed before the next opens.
                conn.disconnect()
            }
        }
        return null // too many redirects
    }
}
