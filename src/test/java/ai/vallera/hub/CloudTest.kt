package ai.vallera.hub

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CloudTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val meseta = "copa-meseta-2027"

    @Test fun refreshLoadsTheCloudAndReportsItsFailure() {
        val root = CloudUser.root()
        root.post("/roster", "event" to meseta, "robot" to "Tuerca", "pilot" to "Marta", "details" to "", "comments" to "")
        val s = rule.session
        s.refresh()
        rule.await { s.rosters[meseta]?.containsKey("tuerca") == true && s.events.upcoming.all { s.events.cloud(it.slug) != null } }
        assertTrue(s.me.identity.isNotEmpty())
        assertEquals(root.post("/warriors")["warriors"]!!.toString().length > 2, s.warriors.isNotEmpty())
        assertEquals(root.post("/results")["results"]!!.jsonObject.keys, s.results.keys)

        rule.redeem(ROOT_CODE)
        s.refresh()
        rule.await { s.cloudCapturesAt > 0 }
        assertTrue(s.users.any { it.identity == s.me.identity })
        assertNotNull(s.stats)

        s.useApi(cloudAt("http://127.0.0.1:1"))
        s.refresh()
        rule.await { s.cloudError != null }
        rule.onNodeWithText("VALLERA").assertIsDisplayed()
    }

    @Test fun sigV4SignsTheDocumentedExample() {
        // The S3 documentation's "GET Bucket Lifecycle" example.
        val h = SigV4.headers(
            "GET", "examplebucket.s3.amazonaws.com", "/", "lifecycle=", "s3", "us-east-1",
            AWSCredentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", null, 0),
            SigV4.sha256(ByteArray(0)), null, Date(1369353600_000),
        )
        assertEquals("20130524T000000Z", h["x-amz-date"])
        assertTrue(h["Authorization"]!!.startsWith("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, SignedHeaders=host;x-amz-content-sha256;x-amz-date, "))
        assertTrue(h["Authorization"]!!.endsWith("Signature=fea454ca298b7da1c68078a5d1bdbfbbe0d65c699e0f91ac7a200a0136783543"))
        assertEquals("a%20b%3Ac~d", SigV4.encode("a b:c~d"))
    }

    private fun creds() = MockResponse().setBody(
        """{"Credentials":{"AccessKeyId":"A","SecretKey":"S","SessionToken":"T","Expiration":${System.currentTimeMillis() / 1000 + 3600}}}""")

    @Test fun cloudErrorsTakeErrorThenMessageThenTheCode() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"IdentityId":"r:1"}"""))
        server.enqueue(creds())
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"E","message":"M"}"""))
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"message":"M"}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("no json"))
        val api = cloudAt(server.url("").toString())
        for (expected in listOf("E", "M", "API 500")) {
            val e = runCatching { runBlocking { api.post("/me") } }.exceptionOrNull() as CloudError
            assertEquals(expected, e.message)
        }
    }

    @Test fun cognitoAsksForANewIdentityOnceWhenItsOneIsRefused() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"IdentityId":"r:old"}"""))
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message":"gone"}"""))
        server.enqueue(MockResponse().setBody("""{"IdentityId":"r:new"}"""))
        server.enqueue(creds())
        val cfg = CloudConfig("r", "b", "r:pool", server.url("").toString(), server.url("").toString())
        val cognito = CognitoIdentity(prefsOf("mock"), cfg)
        assertEquals("A", runBlocking { cognito.credentials() }.accessKey)
        assertEquals("r:new", cognito.identityId)
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(MockResponse().setBody("""{"IdentityId":"r:3"}"""))
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message":"again"}"""))
        cognito.reset()
        prefsOf("mock").getSharedPreferences("cloud", 0).edit().putString("identity", "r:x").commit()
        assertEquals("again", runCatching { runBlocking { cognito.credentials() } }.exceptionOrNull()!!.message)
    }

    @Test fun betsOfflineSpendLocalPointsAndNeverGoOnYourOwnRobot() {
        val s = rule.session
        rule.await { s.me.identity.isNotEmpty() }
        s.useApi(null)
        runBlocking {
            assertEquals(null, s.placeBet(meseta, "Cierzo", 300))
            assertEquals("No te llegan los puntos.", s.placeBet(meseta, "Cierzo", 800))
        }
        assertEquals(700, s.points)
        assertEquals(300, s.events.mine(meseta, "Cierzo"))

        s.useApi(cloudAt("http://127.0.0.1:1"))
        s.me = s.me.copy(role = Role.WARRIOR, robot = "Tuérca")
        assertEquals("No puedes apostar por tu propio robot.", runBlocking { s.placeBet(meseta, "TUERCA", 10) })
    }
}
