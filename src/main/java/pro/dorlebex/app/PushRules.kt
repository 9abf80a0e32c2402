package pro.dorlebex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Push notification preference rules.
 */
object PushRules {
  val CATEGORIES = setOf("mention", "comment", "due", "sync")
  val RESULTS = setOf("on", "off", "denied", "failed", "unavailable")

  private val TOKEN = Regex("^[A-Za-z0-9_:.\\-]+$")
  const val TOKEN_MAX = 4096

  fun parsePolicy(body: String?): ShellPolicy? = policyOf(body)

  /**
   * Parse the public shell config. Malformed payloads return null.
   * Edition is accepted only in the form allowed by [ServerList].
   */
  internal fun policyOf(body: String?): ShellPolicy? {
    if (body.isNullOrBlank()) return null
    return try {
      val root = JSONObject(body)
      // The fields may sit under "policy" or directly on the root object.
      val p = root.optJSONObject("policy") ?: root
      // An edition rejected by cleanEdition makes the whole policy null, not just that field.
      val edition = ServerList.cleanEdition(p.optString("edition", ""))
      if (edition.isEmpty()) null else ShellPolicy(
        edition,
        p.opt("featuresPush") == true,
        p.opt("pushGatewayOnly") == true,
        p.opt("appTelemetry") == true
      )
    } catch (_: Exception) {
      null
    }
  }

  /** Category to display, if present and supported. Content is never copied. */
  fun notice(data: Map<String, String>): Notice? {
    val category = data["category"] ?: return null
    if (category !in CATEGORIES) return null
    return Notice(category)
  }

  /** What a push shows: its category, never its content. */
  data class Notice(val category: String)

  fun validToken(token: String?): Boolean =
    !token.isNullOrEmpty() && token.length <= TOKEN_MAX && TOKEN.matches(token)

  /** Subscribe body for an FCM token. */
  fun subscriptionBody(token: String): String =
    JSONObject().put("kind", "fcm").put("endpoint", token).toString()

  /** Nonce-bound bridge back for subscribe/revoke confirmations. */
  fun resultScript(nonce: String?, status: String): String? {
    if (!Biometrics.validNonce(nonce)) return null
    if (status !in RESULTS) return null
    // Both values are placed inside script text. That is why only a nonce accepted by
    // Biometrics.validNonce and a status from RESULTS get this far; anything else returns null.
    return "window.__dorlebexPushResult&&window.__dorlebexPushResult('$nonce','$status')"
  }

  fun parseSubscribed(json: String?): Set<String> {
    if (json.isNullOrBlank()) return emptySet()
    return try {
      val out = mutableSetOf<String>()
      val a = JSONArray(json)
      for (i in 0 until a.length()) {
        val s = a.opt(i) as? String ?: continue
        // Non-string entries, other schemes and URLs that fail normalisation are dropped, not kept
        // raw.
        val u = if (s.startsWith("http://") || s.startsWith("https://"))
          ServerList.normalizeUrl(s) else null
        if (u != null) out += u
      }
      out
    } catch (_: Exception) {
      emptySet()
    }
  }

  /**
   * Sorting makes the same set always serialise to the same string.
   */
  fun subscribedJson(set: Set<String>): String =
    JSONArray(set.sorted()).toString()

  data class Revoke(val remaining: Set<String>, val deleteToken: Boolean)

  /** The token is deleted only once the last subscribed server is revoked. */
  fun afterRevoke(subscribed: Set<String>, server: String): Revoke {
    val s = ServerList.normalizeUrl(server)
    val remaining = subscribed.filterNot { ServerList.sameUrl(it, s) }.toSet()
    // deleteToken is true only when this revoke removed an entry and none remain. {a} revoking a
    // gives true; {} revoking a gives false, because the sizes match.
    return Revoke(remaining, remaining.isEmpty() && remaining.size != subscribed.size)
  }

  /** Settings state for the active server. */
  fun state(firebase: Boolean, policy: ShellPolicy?, subscribed: Boolean): String = when {
    // Any one of no Firebase, no policy or FCM not allowed hides the toggle, even when subscribed.
    !firebase || policy == null || !policy.fcmAllowed -> "unavailable"
    subscribed -> "on"
    else -> "off"
  }
}
