package pro.dorlebex.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.hardware.biometrics.BiometricPrompt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities
import pro.dorlebex.app.Shell.app
import pro.dorlebex.app.Shell.call
import pro.dorlebex.app.Shell.settle

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val other = "https://other.example"

    private fun raw(a: MainActivity, message: String, origin: String?, mainFrame: Boolean = true): String? {
        var reply: String? = null
        a.onBridgeMessage(message, origin, mainFrame) { reply = it }
        settle()
        return reply
    }

    @Test fun gateAndFraming() {
        val a = Shell.start(ServerList.CLOUD)
        val reply = JSONObject(raw(a, """{"id":7,"m":"state","a":[]}""", "https://APP.cloud.example:443")!!)
        assertEquals(7, reply.getInt("id"))
        assertEquals(ServerList.CLOUD, reply.getJSONObject("r").getString("server"))
        assertNull(raw(a, """{"id":1,"m":"state"}""", ServerList.CLOUD, mainFrame = false))
        assertNull(raw(a, """{"id":1,"m":"state"}""", other))
        assertNull(raw(a, """{"m":"state"}""", ServerList.CLOUD))
        for (bad in listOf("{", """{"id":1,"m":"eval"}""", """{"id":"1","m":"state"}""", """{"id":1,"m":"state","a":{}}"""))
            assertNull(bad, raw(a, bad, ServerList.CLOUD))
        assertEquals("""{"id":1,"e":"no_save"}""", raw(a, """{"id":1,"m":"saveEnd","a":["x"]}""", ServerList.CLOUD))
        ServerStore.add(app, other)
        assertNull(raw(a, """{"id":1,"m":"switchServer","a":["$other"]}""", ServerList.CLOUD))
        assertEquals(other, Prefs.serverUrl(app))
        assertNull(raw(a, """{"id":1,"m":"state"}""", ServerList.CLOUD))
    }

    @Test fun serverMethods() {
        Prefs.setServerUrl(app, ServerList.CLOUD)
        ServerStore.add(app, other)
        val a = Shell.start(ServerList.CLOUD)
        val state = call(a, "state")!!.getJSONObject("r")
        assertEquals(ServerList.CLOUD, state.getString("server"))
        assertFalse(state.getBoolean("fixed"))
        assertEquals("1.0.0", state.getString("version"))
        val list = call(a, "listServers")!!.getJSONArray("r")
        assertEquals(2, list.length())
        assertEquals(ServerList.CLOUD, (0 until 2).map { list.getJSONObject(it) }.single { it.getBoolean("active") }.getString("url"))
        assertEquals(false, call(a, "switchServer", "https://unknown.example")!!.get("r"))
        assertEquals(false, call(a, "switchServer", ServerList.CLOUD)!!.get("r"))
        assertEquals(false, call(a, "removeServer", ServerList.CLOUD)!!.get("r"))
        call(a, "noteSignedIn", "Команда", "saas")
        assertEquals("Команда", ServerStore.load(app).first().name)
        assertEquals(true, call(a, "removeServer", other)!!.get("r"))
        assertEquals(listOf(ServerList.CLOUD), ServerStore.load(app).map { it.url })
        assertTrue(call(a, "changeServer")!!.isNull("r"))
        assertEquals(a.getString(R.string.servers_title), Shell.title(Shell.dialog()))
        call(a, "addServer")
        assertEquals(a.getString(R.string.server_title), Shell.title(Shell.dialog()))
        assertTrue(call(a, "onLoggedOut")!!.isNull("r"))
    }

    @Test fun networkTypeReadsTheActiveNetwork() {
        val a = Shell.start(ServerList.CLOUD)
        val cm = a.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(NetworkType.WIFI, call(a, "networkType")!!.getString("r"))
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(NetworkType.NONE, call(a, "networkType")!!.getString("r"))
    }

    @Test fun windowMethods() {
        val a = Shell.start(ServerList.CLOUD)
        call(a, "setSecureWindow", true)
        assertNotEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        call(a, "setSecureWindow", false)
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(true, call(a, "setSystemBars", "dark")!!.get("r"))
        assertEquals(SystemBars.DARK_BG, a.window.statusBarColor)
        assertEquals(false, call(a, "setSystemBars", "blue")!!.get("r"))
    }

    @Test fun biometricMethods() {
        val a = Shell.start(ServerList.CLOUD)
        val bm = Shadow.extract<ShadowBiometricManager>(a.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        bm.setCanAuthenticate(false)
        assertEquals(false, call(a, "biometricAvailable")!!.get("r"))
        assertEquals(false, call(a, "biometricAuthenticate", "nonce-0001", "Вход", "")!!.get("r"))
        bm.setCanAuthenticate(true)
        assertEquals(true, call(a, "biometricAvailable")!!.get("r"))
        assertEquals(false, call(a, "biometricAuthenticate", "bad nonce'", "Вход", "")!!.get("r"))
        assertEquals(true, call(a, "biometricAuthenticate", "nonce-0001", "Вход", "")!!.get("r"))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        settle()
        assertEquals(Biometrics.resultScript("nonce-0001", "cancel"), Shell.script(a))
    }
}
