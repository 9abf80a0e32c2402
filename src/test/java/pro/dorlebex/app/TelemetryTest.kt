/*
 * Checks four things: telemetry consent as the web app reaches it over the bridge, the pending
 * wipe of the SDK's store at engine start, the policy that withholds telemetry, and the format of
 * a log line. Bridge replies are JSON carrying the request's id and the result under r. The
 * AppMetrica object's activatedKey and sending fields show what the app told the SDK.
 */
package pro.dorlebex.app

import android.content.DialogInterface
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.logger.common.impl.d
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pro.dorlebex.app.Shell.app
import pro.dorlebex.app.Shell.settle

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @After fun restore() = Shell.reset()

    @Test fun consentEnablesAndRevokeStopsTheSdk() {
        val a = Shell.start(ServerList.CLOUD)
        // Waits for a fresh cloud policy first, so the telemetry answers below follow the fetched
        // policy, which allows telemetry by default.
        settle { ShellPolicyStore.isFresh(ServerList.CLOUD) }
        assertEquals("off", Shell.call(a, "telemetryState")!!.getString("r"))
        var reply: String? = null
        // The reply to id 5 only comes after the consent dialog's positive button is pressed, so
        // the callback is polled for.
        a.onBridgeMessage("""{"id":5,"m":"telemetryAsk"}""", ServerList.CLOUD, true) { reply = it }
        settle()
        val d = Shell.dialog()
        assertEquals(a.getString(R.string.telemetry_title), Shell.title(d))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { reply != null }
        assertEquals("""{"id":5,"r":"on"}""", reply)
        assertNotNull(AppMetrica.activatedKey)
        assertTrue(AppMetrica.sending)

        // Revoking stops sending and replies off, but the gate stays active: the SDK is not
        // deactivated.
        assertEquals("off", Shell.call(a, "telemetryRevoke")!!.getString("r"))
        assertFalse(AppMetrica.sending)
        assertTrue(MetricaGate.isActive())
    }

    @Test fun aPendingWipeRemovesTheSdkStoreAtTheNextStart() {
        val files = File(app.filesDir, "metrica_data.db").apply { writeText("x") }
        val kept = File(app.filesDir, "notes.db").apply { writeText("x") }
        // A store with a wipe pending and a gate whose wipe is the real MetricaStorage.wipe. Start
        // must delete only the SDK's database and clear the flag.
        val store = object : TelemetryStore {
            override var applied = false
            override var wipePending = true
        }
        val idle = object : TelemetryGate {
            override val available = true
            override val active = false
            override fun enable() = Unit
            override fun stopSending() = Unit
            override fun wipe() = MetricaStorage.wipe(app)
        }
        TelemetryEngine(idle, store).start()
        assertFalse(files.exists())
        assertTrue(kept.exists())
        assertFalse(store.wipePending)
    }

    @Test fun enterprisePolicyIsUnavailableWithoutAsking() {
        Shell.server.edition = "enterprise"
        val a = Shell.start(ServerList.CLOUD)
        settle { ShellPolicyStore.get(app, ServerList.CLOUD)?.edition == "enterprise" }
        // Finding the same latest dialog before and after shows that no consent dialog was opened.
        val before = ShadowDialog.getLatestDialog()
        assertEquals("unavailable", Shell.call(a, "telemetryAsk")!!.getString("r"))
        assertEquals(before, ShadowDialog.getLatestDialog())
    }

    @Test fun logLinesCarryTheThreadAndAreMasked() {
        val key = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"
        val t = Thread.currentThread()
        // The expected line is the tag, then the current thread's id and name in brackets, then
        // the message with %s filled by b.a instead of the key and %d by 3. Without arguments the
        // message stays as it is.
        assertEquals("Metrica [${t.id}-${t.name}] key ${io.appmetrica.analytics.logger.common.impl.b.a} ok 3",
            d.format("Metrica", "key %s ok %d", key, 3))
        assertEquals("Metrica [${t.id}-${t.name}] plain", d.format("Metrica", "plain"))
    }
}
