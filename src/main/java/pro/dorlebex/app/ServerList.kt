package pro.dorlebex.app

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServerList {

    val EDITIONS = setOf("saas", "selfhosted", "enterprise")

    @JvmField val CLOUD = "https://app.cloud.example"

    const val NAME_MAX = 80

    // Accepts an http(s) URL or a bare host (https assumed); returns "scheme://host[:port]path" with
    // scheme and host in lower case, or null when the input is not a usable http(s) URL.
    fun normalizeUrl(raw: String?): String? {
        var s = raw?.trim() ?: return null
        if (s.isEmpty()) return null
        if (s.any { it.isWhitespace() }) return null
        val low = s.lowercase(Locale.ROOT)
        if (low.startsWith("http://") || low.startsWith("https://")) {
            // accepted as-is
        } else if (s.contains("://")) {
            return null  // some other scheme
        } else {
            s = "https://$s"
        }
        val u = try {
            URI(s)
        } catch (e: Exception) {
            return null
        }
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        val host = u.host?.lowercase(Locale.ROOT)
        if (host.isNullOrBlank()) return null
        val port = if (u.port == -1) "" else ":${u.port}"
        val path = u.rawPath ?: ""
        val trimmed = path.trimEnd('/')
        return "$scheme://$host$port$trimmed"
    }

    fun sameUrl(a: String?, b: String?): Boolean {
        val na = normalizeUrl(a) ?: return false
        return na == normalizeUrl(b)
    }

    fun cleanEdition(raw: String?): String {
        val v = raw?.trim()?.lowercase(Locale.ROOT) ?: return ""
        return if (v in EDITIONS) v else ""
    }

    private fun cleanName(raw: String?): String =
        (raw ?: "").filterNot { it.isISOControl() }.trim().take(NAME_MAX)

    // latest sign-in first; entries with equal times keep their list order
    private fun ordered(list: List<Server>): List<Server> = list.sortedByDescending { it.lastLogin }

    fun parse(json: String?): List<Server> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<Server>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = normalizeUrl(o.optString("url", "")) ?: continue
                if (out.any { it.url == url }) continue
                out.add(Server(url, cleanName(o.optString("name", "")), cleanEdition(o.optString("edition", "")), o.optLong("lastLogin", 0L)))
            }
            ordered(out)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun toJson(list: List<Server>): String {
        val arr = JSONArray()
        for (s in list) {
            arr.put(JSONObject().put("url", s.url).put("name", s.name).put("edition", s.edition).put("lastLogin", s.lastLogin))
        }
        return arr.toString()
    }

    @Throws(JSONException::class)
    fun toBridgeJson(list: List<Server>, active: String?): String {
        val arr = JSONArray()
        for (s in list) {
            arr.put(JSONObject().put("url", s.url).put("name", s.name).put("edition", s.edition)
                .put("lastLogin", s.lastLogin).put("active", sameUrl(s.url, active)))
        }
        return arr.toString()
    }

    fun find(list: List<Server>, url: String?): Server? = list.firstOrNull { sameUrl(it.url, url) }

    // re-adding an existing URL updates name/edition in place
    fun add(list: List<Server>, url: String, name: String = "", edition: String = ""): List<Server> {
        val u = normalizeUrl(url) ?: return list
        val hit = find(list, u)
        if (hit != null) {
            val updated = hit.copy(
                name = cleanName(name).ifEmpty { hit.name },
                edition = cleanEdition(edition).ifEmpty { hit.edition },
            )
            return list.map { if (it === hit) updated else it }
        }
        return ordered(listOf(Server(u, cleanName(name), cleanEdition(edition), 0L)) + list)
    }

    data class Removal(val list: List<Server>, val removed: Boolean)

    // the currently active server can't be removed
    fun remove(list: List<Server>, url: String?, active: String?): Removal {
        val hit = find(list, url) ?: return Removal(list, false)
        if (sameUrl(hit.url, active)) return Removal(list, false)
        return Removal(list.filterNot { it === hit }, true)
    }

    fun markSignedIn(list: List<Server>, url: String?, name: String?, edition: String?, now: Long): List<Server> {
        val hit = find(list, url) ?: return list
        val updated = hit.copy(
            name = cleanName(name).ifEmpty { hit.name },
            edition = cleanEdition(edition).ifEmpty { hit.edition },
            lastLogin = now,
        )
        return ordered(list.map { if (it === hit) updated else it })
    }

    // first launch with no saved URL, no fixed URL and no servers goes to the Cloud server
    fun firstLaunchTarget(list: List<Server>, saved: String?, fixed: String?): String? =
        if (saved == null && fixed == null && list.isEmpty()) CLOUD else null

    // an empty list is seeded from the legacy single saved URL
    fun migrate(list: List<Server>, legacyUrl: String?): List<Server> {
        if (list.isNotEmpty()) return list
        val u = normalizeUrl(legacyUrl) ?: return list
        return listOf(Server(u, "", "", 0L))
    }

    private fun effectivePort(u: URI): Int =
        if (u.port != -1) u.port else if (u.scheme.equals("https", ignoreCase = true)) 443 else 80

    // true when a saved server has the same host as target but a different effective port
    fun sameHostDifferentPort(list: List<Server>, target: String?): Boolean {
        val t = normalizeUrl(target) ?: return false
        val tu = URI(t)
        val host = tu.host.lowercase(Locale.ROOT)
        val port = effectivePort(tu)
        for (s in list) {
            val su = URI(normalizeUrl(s.url) ?: continue)
            if (su.host.lowercase(Locale.ROOT) == host && effectivePort(su) != port) return true
        }
        return false
    }

    // /api/policy body -> edition, read from the "policy" object if present, else from the top level
    fun parsePolicyEdition(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(body)
            val policy = obj.optJSONObject("policy") ?: obj
            cleanEdition(policy.optString("edition", "")).ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    // a redirect is followed only to http(s) on the same host, and never from https down to http
    fun redirectTarget(from: String, location: String): String? {
        return try {
            val fromUri = URI(from)
            val target = fromUri.resolve(location)
            val scheme = target.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme != "http" && scheme != "https") return null
            if (!target.host.equals(fromUri.host, ignoreCase = true)) return null
            if (fromUri.scheme.equals("https", ignoreCase = true) && scheme == "http") return null
            target.toString()
        } catch (e: Exception) {
            null
        }
    }

    fun handleLoggedOut(activeUrl: String?, revoke: (String) -> Unit) {
        val u = normalizeUrl(activeUrl) ?: return
        revoke(u)
    }
}
