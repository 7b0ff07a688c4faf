/*
 * Drives PairingActivity against fresh lab data, which Lab.reset sets up before each test. The
 * first test opens it from the launcher intent and submits the form three times: without a code,
 * with a wrong code, then with the lab's code. It then reads the pairing results from ConfigStore
 * and the screen. The second test opens the setup mode through EXTRA_SETUP and checks the intent
 * that each button starts.
 */
package co.torritro.kosher

import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pairing from the launcher, and the setup form. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun lab() = Lab.reset()

    /**
     * The form's EditTexts in view order. Destructuring expects the phone field first and the code
     * field second.
     */
    private fun fields(a: PairingActivity) = textViews(a.window.decorView).filterIsInstance<EditText>()

    @Test fun pairFromTheLauncher() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PairingActivity::class.java.name, launch.component?.className)
        val a = Robolectric.buildActivity(PairingActivity::class.java, launch).setup().get()
        val (phone, code) = fields(a)

        phone.setText(Lab.PHONE)
        // Only the phone field is filled, so the answer is an immediate toast and the device stays
        // unpaired.
        a.viewWithText("חיבור").performClick()
        assertEquals("הזינו מספר טלפון וקוד חיבור", ShadowToast.getTextOfLatestToast())

        code.setText("111111")
        a.viewWithText("חיבור").performClick()
        // A wrong code fails on a background call, so the test waits for the toast rather than
        // asserting right after the click.
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("החיבור נכשל") }
        assertFalse(ConfigStore.isPaired(app))

        code.setText(Lab.CODE)
        a.viewWithText("חיבור").performClick()
        // On success the same activity switches to the protections view. Its texts are polled
        // until they appear.
        waitUntil { a.texts().contains("הגנות המכשיר") }
        assertEquals("dev-1001", ConfigStore.deviceId(app))
        // The stored token must equal the one in the lab's device record.
        assertEquals(Lab.device().getString("token"), ConfigStore.token(app))
        assertEquals("active", ConfigStore.cachedPolicy(app)?.status)
        assertTrue(a.texts().containsAll(listOf("סינון כשר", "מניעת הסרה", "השומר")))
    }

    @Test fun setupButtonsLeadWhereTheySay() {
        val a = Robolectric.buildActivity(PairingActivity::class.java,
            Intent(app, PairingActivity::class.java).putExtra(PairingActivity.EXTRA_SETUP, true)).setup().get()
        val s = shadowOf(a)
        a.viewWithText("הפעלת הסינון").performClick()
        // nextStartedActivity takes intents off a queue, so each assertion reads the intent
        // started by the click just before it.
        assertEquals(ComplianceActivity.MODE_FILTER, s.nextStartedActivity.getStringExtra(ComplianceActivity.EXTRA_MODE))
        a.viewWithText("פתיחת הגדרות הנגישות").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, s.nextStartedActivity.action)
        a.viewWithText("לחנות הכשרה").performClick()
        assertEquals(StoreActivity::class.java.name, s.nextStartedActivity.component?.className)
        // Robolectric's device policy manager starts with no admin: anti-uninstall is off.
        a.viewWithText("הפעלת מניעת הסרה").performClick()
        assertEquals(ComplianceActivity.MODE_ADMIN, s.nextStartedActivity.getStringExtra(ComplianceActivity.EXTRA_MODE))
    }
}
