package ai.vallera.hub

import android.content.ContextWrapper
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The code the cloud stand-in is started with (README, .ci/run): it makes its redeemer root. */
const val ROOT_CODE = "VALLERA-ROOT"

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** The Session that MainActivity built. */
val AppRule.session: Session get() = ViewModelProvider(activity)[Session::class.java]

/**
 * Waits (up to 15 s) until [condition] holds, running the main looper meanwhile: coroutines of the
 * Session resume there, and waitUntil alone doesn't run it.
 */
fun AppRule.await(condition: () -> Boolean) = waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits (up to 15 s) until [text] is on screen. */
fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps the node with [text], once it shows (a dialog takes a frame to come up). */
fun AppRule.tap(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

/** The node with [text] inside a dialog. */
fun AppRule.inDialog(text: String, substring: Boolean = false) = onNode(hasText(text, substring) and hasAnyAncestor(isDialog()))

/** Taps the [action] beside the last [text]: the rows of a list share no semantics node, only their height. */
fun AppRule.tapBeside(text: String, action: String) {
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    val y = onAllNodesWithText(text).onLast().fetchSemanticsNode().boundsInRoot.center.y
    val actions = onAllNodesWithText(action)
    val nearest = actions.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
    actions[nearest].performClick()
}

/** Waits until no dialog is open. */
fun AppRule.waitNoDialog() = waitUntil(15_000) { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

/** Another identity on the cloud stand-in, with its own Cognito prefs: the other side of a job. */
class CloudUser(name: String) {
    val api = CloudConfig.load(ApplicationProvider.getApplicationContext())!!.let { CloudAPI(it, CognitoIdentity(prefsOf(name), it)) }

    fun post(path: String, vararg body: Pair<String, Any?>) = runBlocking { api.post(path, mapOf(*body)) }

    /** A new code of [role], issued by an organiser. */
    fun code(role: Role): String = post("/grant", "role" to role.key, "name" to "test", "note" to "").str("code")

    companion object {
        fun root(name: String = "root") = CloudUser(name).apply { post("/redeem", "code" to ROOT_CODE) }
    }
}

/** Redeems [code] as the app's user, once the start's /me is in (it would overwrite the new role). */
fun AppRule.redeem(code: String) {
    await { session.me.identity.isNotEmpty() }
    runBlocking { assertNull(session.redeem(code)) }
}

/** Makes the app's user a warrior of the cloud. */
fun AppRule.becomeWarrior() = redeem(CloudUser.root().code(Role.WARRIOR))

/**
 * AndroidViewModelFactory keeps the first Application in a static, and each Robolectric test has an
 * Application of its own: forgetting it gives each test's Session that test's app (and its prefs).
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Gives the running Session another cloud client: null is a build without `seed/cloud.json`, one
 * at a closed port is a cloud that is down.
 */
fun Session.useApi(api: CloudAPI?) =
    Session::class.java.getDeclaredField("api").apply { isAccessible = true }.set(this, api)

/** The app's context with SharedPreferences of its own, so that a second identity keeps apart. */
fun prefsOf(name: String) = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
    override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name-$file", mode)
}

/** A cloud client for [url] (a closed port, or a MockWebServer), with an identity of its own. */
fun cloudAt(url: String): CloudAPI {
    val cfg = CloudConfig("r", "b", "r:pool", url, url)
    return CloudAPI(cfg, CognitoIdentity(prefsOf("at-${url.hashCode()}"), cfg))
}
