package pro.dorlebex.app

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dorlebex.app.Shell.server

/** The rules whose literals were empty, and the app's own clients against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val code = "Ab-_".repeat(11)

    @Test fun oauthReturnParse() {
        assertEquals(OAuthParsed.Return("ok", code, 30), OAuthReturn.parse("dorlebex://auth?status=ok&code=$code&wait=30"))
        assertEquals(OAuthParsed.Return("ok", code, null),
            OAuthReturn.parse("https://h.example/app/auth-return?code=$code&status=ok", "https://h.example/app/auth-return?"))
        assertEquals(OAuthParsed.Return("failed", null, null), OAuthReturn.parse("dorlebex://auth?status=totpcode"))
        assertEquals(OAuthParsed.Return("cancelled", null, null), OAuthReturn.parse("dorlebex://auth?status=cancelled"))
        for (bad in listOf("status=ok&code=short", "status=ok&code=$code!", "status=OK", "status=cancelled&code=$code",
            "status=ok&status=ok", "status=ok&code=$code#x", "code=$code"))
            assertEquals(bad, OAuthParsed.Invalid, OAuthReturn.parse("dorlebex://auth?$bad"))
        assertTrue(OAuthReturn.validProvider("google_workspace"))
        assertFalse(OAuthReturn.validProvider("../admin"))
        assertEquals("https://h.example/api/auth/oauth/github/start?app_challenge=C&app_links=1",
            OAuthReturn.startUrl("https://h.example/", "github", "C", true))
    }

    @Test fun integrationReturnParse() {
        assertEquals(IntegrationReturn.Parsed("github", "s-1", "a/b", null),
            IntegrationReturn.parse("dorlebex://integration?provider=github&state=s-1&code=a%2Fb&x=1"))
        assertEquals(IntegrationReturn.Parsed("jira", null, null, "denied"),
            IntegrationReturn.parse("https://h.example/app/integration-return?provider=jira&status=denied", "https://h.example/app/integration-return?"))
        for (bad in listOf("provider=Git Hub&status=denied", "provider=a&state=s&code=c&status=ok", "provider=a&state=s",
            "provider=a&status=ok&status=ok", "provider=a&state=s%20s&code=c"))
            assertNull(bad, IntegrationReturn.parse("dorlebex://integration?$bad"))
        assertEquals("https://h.example/#settings=integrations", IntegrationReturn.integrationsUrl("https://h.example/"))
    }

    @Test fun versionsAndChecksums() {
        assertTrue(Updates.compareVersions("1.10.0", "1.9.9") > 0)
        assertEquals(0, Updates.compareVersions("v2.0", "2.0.0"))
        assertTrue(Updates.compareVersions("2.0.0", "2.0.0-beta.11") > 0)
        assertTrue(Updates.compareVersions("2.0.0-beta.11", "2.0.0-beta.2") > 0)
        assertTrue(Updates.compareVersions("2.0.0-beta", "2.0.0-beta.1") < 0)
        assertTrue(Updates.compareVersions("2.0.0-1", "2.0.0-alpha") < 0)
        val sum = Updates.sha256Hex("abc".byteInputStream())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sum)
        assertTrue(Updates.sumMatches(sum.uppercase(), sum))
        assertFalse(Updates.sumMatches(sum, sum.dropLast(1) + "0"))
        assertFalse(Updates.sumMatches("xyz", "xyz"))
        val manifest = """{"version":"v9.1.0","url":"https://updates.example/a.apk","sha256":"$sum","minSdk":26}"""
        assertEquals("9.1.0", (Updates.verdict(manifest, "9.0.0", 35) as UpdateVerdict.Available).release.version)
        assertTrue(Updates.verdict(manifest.replace(sum, "00"), "9.0.0", 35) is UpdateVerdict.Broken)
        assertTrue(Updates.verdict(manifest.replace("updates.example", "evil.example"), "9.0.0", 35) is UpdateVerdict.Broken)
    }

    @Test fun nonceHostAndStoreNames() {
        assertEquals("window.__dorlebexBiometricResult&&window.__dorlebexBiometricResult('n0nce-ABC_1','')",
            Biometrics.resultScript("n0nce-ABC_1", ""))
        assertNull(Biometrics.resultScript("n0nce');x('", "cancel"))
        assertNull(Biometrics.resultScript("n0nce-ABC_1", "ok"))
        assertEquals("app.cloud.example", AppLinks.hostFor("https://app.cloud.example/", "app.cloud.example"))
        assertNull(AppLinks.hostFor("https://other.example", "app.cloud.example"))
        assertNull(AppLinks.hostFor("https://evil.example/x", "evil.example/x"))
        for (name in listOf("metrica_data.db", "metrica_aip.db-wal", "appmetrica_vital_main.dat", "component_main.db-journal",
            "db_metrica_7.db-shm", "client.db"))
            assertTrue(name, MetricaStorage.isMetricaFile(name))
        for (name in listOf("notes.db", "component_main.txt", "metrica_data.db.bak"))
            assertFalse(name, MetricaStorage.isMetricaFile(name))
    }

    @Test fun appClientsGetRealAnswersFromTheStandIn() {
        assertEquals("saas", ServerProbe.fetchEdition(server.ownUrl()))
        assertNull(ServerProbe.fetchEdition("http://localhost:9"))
        val verifier = Pkce.newVerifier()
        fun newCode(): String = (URL("${server.ownUrl()}/api/auth/oauth/github/start?app_challenge=${Pkce.challenge(verifier)}")
            .openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
            .substringAfter("code=")
        val ok = OAuthExchange.run(server.ownUrl(), newCode(), verifier)!!
        assertEquals("ok", ok.status)
        assertTrue(ok.cookies.single().startsWith("session="))
        val used = newCode()
        assertNull(OAuthExchange.run(server.ownUrl(), used, Pkce.newVerifier()))
        assertNull(OAuthExchange.run(server.ownUrl(), used, verifier))
        val manifest = URL(Updates.manifestUrl()).readText()
        assertEquals("9.0.0", (Updates.verdict(manifest, "1.0.0", 35) as UpdateVerdict.Available).release.version)
    }
}
