package pro.dorlebex.app

import android.Manifest
import android.app.NotificationManager
import android.app.Notification
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.dorlebex.app.Shell.app
import pro.dorlebex.app.Shell.call
import pro.dorlebex.app.Shell.script
import pro.dorlebex.app.Shell.server
import pro.dorlebex.app.Shell.settle

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val nonce = "push-nonce-1"

    @After fun restore() = Shell.reset()

    private fun state(a: MainActivity) = call(a, "pushState")!!.getString("r")

    @Test fun pushIsEnabledRotatedShownAndDisabled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Shell.start(ServerList.CLOUD)
        settle { ShellPolicyStore.get(app, ServerList.CLOUD) != null }
        assertEquals("off", state(a))
        assertEquals(true, call(a, "pushEnable", nonce)!!.get("r"))
        settle { script(a) == PushRules.resultScript(nonce, "on") }
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(setOf(token), server.endpoints)
        assertEquals("on", state(a))

        val service = Robolectric.setupService(DorlebexMessagingService::class.java)
        service.onNewToken("local:rotated")
        settle { server.endpoints == setOf("local:rotated") }

        service.onMessageReceived(RemoteMessage(mapOf("category" to "mention", "body" to "секрет")))
        service.onMessageReceived(RemoteMessage(mapOf("category" to "gossip")))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(app.getString(R.string.push_mention)), shown.map { it.extras.getString(Notification.EXTRA_TEXT) })

        assertEquals(true, call(a, "pushDisable", nonce)!!.get("r"))
        settle { script(a) == PushRules.resultScript(nonce, "off") }
        assertEquals(emptySet<String>(), server.endpoints)
        assertEquals("off", state(a))
        assertEquals(false, call(a, "pushEnable", "bad nonce")!!.get("r"))
    }

    @Test fun refusedPermissionAndPolicyWithoutPush() {
        val a = Shell.start(ServerList.CLOUD)
        settle { ShellPolicyStore.get(app, ServerList.CLOUD) != null }
        call(a, "pushEnable", nonce)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        a.onRequestPermissionsResult(3, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(-1))
        assertEquals(PushRules.resultScript(nonce, "denied"), script(a))

        server.featuresPush = false
        val b = Shell.start(ServerList.CLOUD)
        settle { ShellPolicyStore.get(app, ServerList.CLOUD)?.push == false }
        assertEquals("unavailable", state(b))
        call(b, "pushEnable", nonce)
        assertEquals(PushRules.resultScript(nonce, "unavailable"), script(b))
    }
}
