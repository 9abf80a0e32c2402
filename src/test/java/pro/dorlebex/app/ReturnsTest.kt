package pro.dorlebex.app

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pro.dorlebex.app.Shell.call
import pro.dorlebex.app.Shell.loaded
import pro.dorlebex.app.Shell.script
import pro.dorlebex.app.Shell.settle

@RunWith(RobolectricTestRunner::class)
class ReturnsTest {
    private val cloud = ServerList.CLOUD
    private val signIn = "location.hash = 'signin=%s'; location.reload();"

    private fun started() = Shell.launch(cloud)

    private fun deliver(c: ActivityController<MainActivity>, uri: String) {
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        settle()
    }

    /** Follows the start URL to the server's redirect, as the browser would. */
    private fun redirectOf(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    @Test fun oauthSignInIsExchangedAndApplied() {
        val c = started()
        val a = c.get()
        assertEquals(true, call(a, "startOAuth", "github")!!.get("r"))
        val browser = shadowOf(a).nextStartedActivity
        assertTrue(browser.dataString!!.startsWith("$cloud/api/auth/oauth/github/start?app_challenge="))
        deliver(c, redirectOf(browser.dataString!!))
        settle { script(a) == signIn.format("ok") }
        assertTrue(CookieManager.getInstance().getCookie(cloud).contains("session="))
    }

    @Test fun failedReturnsAndRefusals() {
        val c = started()
        val a = c.get()
        assertEquals(false, call(a, "startOAuth", "../admin")!!.get("r"))
        // A code with no pending sign-in on this run is stale.
        deliver(c, "dorlebex://auth?status=ok&code=" + "k".repeat(43))
        assertEquals(signIn.format("failed"), script(a))
        deliver(c, "https://app.cloud.example/app/auth-return?status=cancelled&wait=30")
        assertEquals("location.hash = 'signin=cancelled&wait=30'; location.reload();", script(a))
        deliver(c, "dorlebex://auth?status=ok&status=ok")
        assertEquals("location.hash = 'signin=cancelled&wait=30'; location.reload();", script(a))
        shadowOf(Shell.app).checkActivities(true)
        assertEquals(false, call(a, "startOAuth", "github")!!.get("r"))
        assertEquals(a.getString(R.string.oauth_browser_failed), Shell.toast())
    }

    @Test fun integrationReturnIsTakenOnce() {
        val c = started()
        val a = c.get()
        deliver(c, "dorlebex://integration?provider=github&state=st4te-1&code=c0de%2F1")
        assertEquals("$cloud/#settings=integrations", loaded(a))
        val taken = call(a, "takeIntegrationReturn")!!.getJSONObject("r")
        assertEquals("github", taken.getString("provider"))
        assertEquals("c0de/1", taken.getString("code"))
        assertTrue(taken.isNull("status"))
        assertTrue(call(a, "takeIntegrationReturn")!!.isNull("r"))
        deliver(c, "https://app.cloud.example/app/integration-return?provider=github&status=denied")
        assertEquals(IntegrationReturn.WAKE_JS, script(a))
    }

    @Test fun billingReturnLoadsTheBillingPage() {
        val c = started()
        val a = c.get()
        Shell.web(a).loadUrl("about:blank")
        deliver(c, "dorlebex://billing")
        assertEquals("$cloud/#settings=billing", loaded(a))
        assertEquals(true, call(a, "billingReturn")!!.get("r"))
        assertEquals(false, call(a, "billingReturn")!!.get("r"))
        deliver(c, "dorlebex://billing/")
        assertEquals(BillingReturn.plan(cloud, true), BillingReturn.Plan.Script(script(a)!!))
    }
}
