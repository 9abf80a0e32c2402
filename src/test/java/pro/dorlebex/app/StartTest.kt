/*
 * Checks MainActivity's start-up and server choice: Shell.start builds the Activity, optionally
 * with an active server already in Prefs, and each test drives it through dialog buttons, menu
 * items or bridge messages, running settle after each step so the UI queue and the bridge worker
 * finish. The checks read the WebView's last load, the latest dialog or toast, and what Prefs,
 * ServerStore and ShellPolicyStore hold.
 */
package pro.dorlebex.app

import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.EditText
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import pro.dorlebex.app.Shell.app
import pro.dorlebex.app.Shell.dialog
import pro.dorlebex.app.Shell.loaded
import pro.dorlebex.app.Shell.settle
import pro.dorlebex.app.Shell.title

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Fills the latest dialog's address field and presses its positive button. The field is taken
     * as the first child of the dialog's custom frame, so the call fails with a cast or null error
     * when the dialog on top has no such field.
     */
    private fun typeAddress(text: String) {
        val d = dialog()
        val input = d.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        // Masking keeps only the class bits, so a text field with a variation such as URI passes
        // while a number field fails.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.inputType and InputType.TYPE_MASK_CLASS)
        input.setText(text)
        click(DialogInterface.BUTTON_POSITIVE)
    }

    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        settle()
    }

    /**
     * Shell.server is one per JVM, so settings a test changes would otherwise carry into the next
     * test.
     */
    @After fun restore() = Shell.reset()

    @Test fun cleanInstallOpensTheCloudAndFetchesItsPolicy() {
        val a = Shell.start()
        println("screen: loaded ${loaded(a)}")
        assertEquals(ServerList.CLOUD, loaded(a))
        assertEquals(ServerList.CLOUD, Prefs.serverUrl(app))
        // The policy arrives after start returns, so this polls until a policy for the cloud
        // address is stored; its edition is the server's default.
        settle { ShellPolicyStore.get(app, ServerList.CLOUD) != null }
        assertEquals("saas", ShellPolicyStore.get(app, ServerList.CLOUD)!!.edition)
    }

    @Test fun storedServersWithoutAnActiveOneAskWhereToGo() {
        ServerStore.save(app, listOf(Server("https://other.example", "", "selfhosted", 0L)))
        val a = Shell.start()
        assertEquals(a.getString(R.string.choose_title), title(dialog()))
        assertFalse(shadowOf(dialog()).isCancelable)
    }

    @Test fun startChecksForUpdatesWhenAskedAndSweepsTheSpools() {
        Prefs.setAutoCheck(app, true)
        // The file is made 25 hours old (25 × 60 × 60 × 1000 = 90,000,000 ms before now), and the
        // test expects start to delete it.
        val stale = java.io.File(app.cacheDir, "camera").apply { mkdirs() }.resolve("IMG_1.jpg").apply {
            writeText("x")
            setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        }
        val a = Shell.start(ServerList.CLOUD)
        // runCatching turns "no dialog yet" into null, so the poll goes on until the offer for
        // 9.0.0 appears.
        settle { runCatching { title(dialog()) }.getOrNull() == a.getString(R.string.update_title, "9.0.0") }
        assertFalse(stale.exists())
    }

    @Test fun ownServerIsProbedStoredAndLoaded() {
        // Set before start so the probe of the own address reports this edition, which the last
        // assertion then finds stored.
        Shell.server.edition = "selfhosted"
        val a = Shell.start(ServerList.CLOUD)
        a.onOptionsItemSelected(RoboMenuItem(1))
        settle()
        click(DialogInterface.BUTTON_POSITIVE) // servers_add
        click(DialogInterface.BUTTON_NEUTRAL) // choose_own
        typeAddress(Shell.server.ownUrl())
        settle { loaded(a) == Shell.server.ownUrl() }
        println("screen: loaded ${loaded(a)}")
        assertEquals(Shell.server.ownUrl(), Prefs.serverUrl(app))
        assertEquals("selfhosted", ServerList.find(ServerStore.load(app), Shell.server.ownUrl())!!.edition)
    }

    @Test fun badAndForeignAddressesAreRefused() {
        val a = Shell.start(ServerList.CLOUD)
        // A bridge addServer message without an id opens the address dialog; its reply is ignored.
        a.onBridgeMessage("""{"m":"addServer"}""", ServerList.CLOUD, true) {}
        settle()
        typeAddress("ftp://nope")
        assertEquals(a.getString(R.string.server_bad), Shell.toast())
        // The probe of this address is expected to fail, showing a dialog that offers a retry
        // while the active server stays the cloud.
        typeAddress("http://localhost:9")
        settle { title(dialog()) == a.getString(R.string.server_notkarexo_title) }
        println("screen: dialog ${title(dialog())}")
        assertEquals(a.getString(R.string.server_retry), dialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(ServerList.CLOUD, Prefs.serverUrl(app))
    }

    @Test fun pickerRemovesOnlyAnInactiveServer() {
        Prefs.setServerUrl(app, ServerList.CLOUD)
        ServerStore.add(app, "https://other.example")
        val a = Shell.start(ServerList.CLOUD)
        a.onOptionsItemSelected(RoboMenuItem(1))
        settle()
        val list = dialog().listView
        // Store order isn't assumed: with exactly two servers the other one is at 1 - active (0
        // gives 1, 1 gives 0).
        val active = ServerStore.load(app).indexOfFirst { it.url == ServerList.CLOUD }
        list.onItemLongClickListener.onItemLongClick(list, null, active, 0)
        assertEquals(a.getString(R.string.servers_cant_remove_active), Shell.toast())
        list.onItemLongClickListener.onItemLongClick(list, null, 1 - active, 0)
        settle()
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(ServerList.CLOUD), ServerStore.load(app).map { it.url })
    }

    @Test fun loadErrorShowsTheOfflineScreen() {
        val a = Shell.start(ServerList.CLOUD)
        val web = Shell.web(a)
        // A failed main-frame load of the cloud is built by hand and handed straight to the
        // WebViewClient.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(ServerList.CLOUD)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
        val box = a.findViewById<View>(R.id.error_box)!!
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(View.GONE, web.visibility)
        // Changes the last loaded URL, so the next assertion proves the retry button reloaded the
        // cloud rather than reading the load made at start.
        web.loadUrl("about:blank")
        a.findViewById<View>(R.id.error_retry)!!.performClick()
        assertEquals(ServerList.CLOUD, loaded(a))
        assertEquals(View.GONE, box.visibility)
        a.findViewById<View>(R.id.error_server)!!.performClick()
        settle()
        assertEquals(a.getString(R.string.servers_title), title(dialog()))
    }
}
