package pro.dorlebex.app

import android.content.Context
import android.webkit.CookieManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL

/**
 * Subscribes this device's FCM token on a server (/api/push/subscribe) and revokes it
 * (/api/push/unsubscribe). The subscribed servers and the token they hold are kept in prefs.
 * Work runs on [BridgeWorker]; [done] gets whether the server accepted.
 */
object PushRegistration {
    private const val FILE = "dorlebex"
    private const val KEY_SUBSCRIBED = "push_subscribed"
    private const val KEY_TOKEN = "push_token"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun subscribed(ctx: Context): Set<String> =
        PushRules.parseSubscribed(sp(ctx).getString(KEY_SUBSCRIBED, null))

    fun isSubscribed(ctx: Context, server: String?): Boolean =
        subscribed(ctx).any { ServerList.sameUrl(it, server) }

    fun enable(ctx: Context, server: String, done: (Boolean) -> Unit) {
        val app = ctx.applicationContext
        BridgeWorker.post {
            val token = runCatching { Tasks.await(FirebaseMessaging.getInstance().token) }.getOrNull()
            val ok = token != null && PushRules.validToken(token) && post(server, "subscribe", token)
            if (ok) save(app, subscribed(app) + ServerList.normalizeUrl(server)!!, token)
            done(ok)
        }
    }

    fun disable(ctx: Context, server: String, done: (Boolean) -> Unit) {
        val app = ctx.applicationContext
        BridgeWorker.post {
            val token = sp(app).getString(KEY_TOKEN, null)
            val ok = token != null && post(server, "unsubscribe", token)
            val revoke = PushRules.afterRevoke(subscribed(app), server)
            save(app, revoke.remaining, token.takeUnless { revoke.deleteToken })
            if (revoke.deleteToken) runCatching { Tasks.await(FirebaseMessaging.getInstance().deleteToken()) }
            done(ok)
        }
    }

    /** A rotated token replaces the old one on every subscribed server. */
    fun onNewToken(ctx: Context, token: String) {
        val app = ctx.applicationContext
        BridgeWorker.post {
            val old = sp(app).getString(KEY_TOKEN, null)
            val servers = subscribed(app)
            if (servers.isEmpty() || !PushRules.validToken(token)) return@post
            for (server in servers) {
                if (old != null) post(server, "unsubscribe", old)
                post(server, "subscribe", token)
            }
            save(app, servers, token)
        }
    }

    private fun save(ctx: Context, servers: Set<String>, token: String?) {
        sp(ctx).edit().putString(KEY_SUBSCRIBED, PushRules.subscribedJson(servers))
            .putString(KEY_TOKEN, token).apply()
    }

    private fun post(server: String, action: String, token: String): Boolean {
        val url = server.trimEnd('/') + "/api/push/" + action
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
            }
            conn.outputStream.use { it.write(PushRules.subscriptionBody(token).toByteArray()) }
            conn.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
