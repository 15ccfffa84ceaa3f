/*
 * Checks the app shell: the home and tab labels, an upgrade deep link opening the redeem dialog,
 * and the language switch surviving a recreate. It also covers the home cards' targets and how tr
 * fills placeholders.
 */
package ai.vallera.hub

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A tall screen keeps every checked text laid out and displayed.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "+h2000dp")
class ShellTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsHomeAndTheTabs() {
        rule.onNodeWithText("VALLERA").assertIsDisplayed()
        for (tab in listOf("Inicio", "Eventos", "Arena", "Ajustes")) rule.onNodeWithText(tab).assertIsDisplayed()
        rule.onNodeWithText("Ajustes").performClick()
        rule.onNodeWithText("EL RECORDER").assertIsDisplayed()
    }

    @Test fun anUpgradeLinkOpensTheRedeemDialog() {
        // Wait for the start's /me first, or it would overwrite the root role redeemed below.
        rule.await { rule.session.me.identity.isNotEmpty() }
        rule.runOnUiThread {
            // The link arrives through onNewIntent, as if the app were already open.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("vallera://upgrade/nope-123")))
        }
        // The dialog field is prefilled with the link's code in upper case.
        rule.inDialog("NOPE-123").assertExists()
        rule.tap("Canjear")
        rule.waitForText("Código no válido.")
        rule.inDialog("NOPE-123").performTextReplacement(ROOT_CODE)
        rule.tap("Canjear")
        rule.waitNoDialog()
        // After the root code the dialog closes and the new role shows.
        rule.onNodeWithText("ROOT").assertIsDisplayed()
    }

    @Test fun theLanguageSwitchesEverywhereAndHolds() {
        rule.onNodeWithText("EN").performClick()
        rule.onNodeWithText("Events").assertIsDisplayed()
        rule.onNodeWithText("THREE LINES OF WORK").assertIsDisplayed()
        rule.onNodeWithText("ZH").performClick()
        rule.onNodeWithText("设置").assertIsDisplayed()
        // Recreating the activity keeps the chosen language.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("设置").assertIsDisplayed()
        rule.onNodeWithText("ES").performClick()
        rule.onNodeWithText("Eventos").assertIsDisplayed()
    }

    @Test fun homeOpensTheWebAndTheEventsTab() {
        rule.onNodeWithText("Trae tu robot, o empieza con el nuestro.", substring = true).performClick()
        // The first card leaves the app with an ACTION_VIEW intent to the kits page.
        val web = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://site.example/kits.html", web.dataString)
        rule.onNodeWithText("La cantera de ciber-guerreros.", substring = true).performClick()
        assertEquals("https://site.example/#servicios", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Entretenimiento en directo.", substring = true).performClick()
        // The third card opens the Events tab instead of the web.
        rule.onNodeWithText("PRÓXIMO").assertIsDisplayed()
    }

    @Test fun trFillsItsPlaceholdersAndFallsBackToTheKey() {
        assertEquals("2 de 5", tr("{0} de {1}", 2, 5))
        // A missing argument leaves its placeholder as is.
        assertEquals("2 de {1}", tr("{0} de {1}", 2))
        // Null prints as "null", and a substituted "{0}" is not expanded again.
        assertEquals("null · {0}", tr("{0} · {1}", null, "{0}"))
        try {
            // Lang is set back to es in finally, so the tests after it start in Spanish.
            Lang.set("en")
            assertEquals("Events", tr("Eventos"))
            // A key without a translation comes back unchanged.
            assertEquals("Sin traducción", tr("Sin traducción"))
        } finally { Lang.set("es") }
    }
}
