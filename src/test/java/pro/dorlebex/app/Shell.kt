package pro.dorlebex.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pro.dorlebex.stub.DorlebexServer

/** Test helpers: the shell started as the system starts it, the stand-in server, and waits. */
object Shell {
    val server: DorlebexServer get() = DorlebexServer.shared()
    val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    /** Puts the stand-in's settings back after a test that changed them. */
    fun reset() = server.run {
        edition = "saas"; featuresPush = true; pushGatewayOnly = false; appTelemetry = true
        version = "9.0.0"; minSdk = 26; updatesUp = true
    }

    /** Starts the launcher Activity, with [active] already chosen when given. */
    fun start(active: String? = null, intent: Intent? = null): MainActivity = launch(active, intent).get()

    fun launch(active: String? = null, intent: Intent? = null): ActivityController<MainActivity> {
        server
        // FileProvider caches its roots per JVM; each Robolectric test has new app folders.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        active?.let { Prefs.setServerUrl(app, it) }
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return c
    }

    fun web(a: MainActivity): WebView = a.findViewById(R.id.web)!!
    fun loaded(a: MainActivity): String? = shadowOf(web(a)).lastLoadedUrl
    fun script(a: MainActivity): String? = shadowOf(web(a)).lastEvaluatedJavascript

    /** Runs the UI queue and waits for the bridge worker until [done] holds (10 s at most). */
    fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            val latch = CountDownLatch(1)
            BridgeWorker.post { latch.countDown() }
            latch.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("not settled")
    }

    /** Posts a bridge call from the active server's main frame; the reply's JSON, or null. */
    fun call(a: MainActivity, method: String, vararg args: Any?, origin: String? = Prefs.serverUrl(a)): JSONObject? {
        var reply: String? = null
        val message = JSONObject().put("id", 1).put("m", method).put("a", org.json.JSONArray(args.toList()))
        a.onBridgeMessage(message.toString(), origin, true) { reply = it }
        settle()
        return reply?.let(::JSONObject)
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun title(d: AlertDialog): String = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    fun message(d: AlertDialog): String = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
