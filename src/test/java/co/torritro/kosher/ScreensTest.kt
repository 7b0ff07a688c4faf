/*
 * Checks ComplianceActivity in filter and admin modes, UnauthorizedActivity, and the manifest
 * entry for AdminReceiver. Pairing and policy are written straight into ConfigStore, not fetched
 * from the lab. Robolectric's shadows supply the VPN consent answer and the device policy manager.
 * The intents each screen starts are read from the shadow queues.
 */
package co.torritro.kosher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import co.torritro.kosher.vpn.KosherVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The compliance screen, the access-denied screen and the device admin. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Stored pairing with an active status. The last compliance test shows that a non-active
     * status makes the screen close.
     */
    private fun activePolicy() {
        ConfigStore.savePairing(app, "dev-1", "tok-1")
        ConfigStore.savePolicy(app, """{"status":"active"}""")
    }

    private fun compliance(mode: String) = Robolectric.buildActivity(
        ComplianceActivity::class.java,
        Intent(app, ComplianceActivity::class.java).putExtra(ComplianceActivity.EXTRA_MODE, mode),
    ).setup()

    @Test fun complianceFilterModeStartsTheFilterAndRechecks() {
        activePolicy()
        val c = compliance(ComplianceActivity.MODE_FILTER).get()
        assertTrue(c.texts().contains("הסינון כבוי"))
        // Rechecking while the filter is still off only shows a toast, and the screen stays open.
        c.viewWithText("בדיקה מחדש").performClick()
        assertEquals("הסינון עדיין כבוי", ShadowToast.getTextOfLatestToast())
        assertFalse(c.isFinishing)
        // No consent yet: the system's VPN consent screen comes first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        c.viewWithText("הפעלת הסינון").performClick()
        assertEquals("android.net.vpn.SETUP_VPN", shadowOf(c).nextStartedActivityForResult.intent.action)
        // peekNextStartedService does not take the intent off the queue, so null here means no
        // service start was queued at all.
        assertNull(shadowOf(app).peekNextStartedService())
        // Consent held: the service itself is started.
        ShadowVpnService.setPrepareResult(null)
        c.viewWithText("הפעלת הסינון").performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(KosherVpnService::class.java.name, started.component?.className)
        assertEquals(KosherVpnService.ACTION_START, started.action)
    }

    @Test fun complianceAdminModeOpensActivationForTheReceiverAndBackGoesHome() {
        activePolicy()
        val c = compliance(ComplianceActivity.MODE_ADMIN).get()
        assertTrue(c.texts().contains("מניעת ההסרה כבויה"))
        c.viewWithText("הפעלת מניעת הסרה").performClick()
        val add = shadowOf(c).nextStartedActivity
        assertEquals("android.app.action.ADD_DEVICE_ADMIN", add.action)
        val cn = add.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN)
        assertEquals(AdminReceiver::class.java.name, cn?.className)
        // Back sends the user to the home screen, but the compliance screen itself stays open.
        c.onBackPressed()
        assertTrue(shadowOf(c).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(c.isFinishing)
    }

    @Test fun complianceClosesWhenTheAdminIsOnOrThePolicyIsNotActive() {
        activePolicy()
        val admin = app.packageManager.getReceiverInfo(ComponentName(app, AdminReceiver::class.java), android.content.pm.PackageManager.GET_META_DATA)
        // The receiver is protected by BIND_DEVICE_ADMIN in the manifest.
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, admin.permission)
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        assertTrue(ComplianceActivity.isAdminActive(app))
        // Bit 0 of protectionBits reflects whether the device admin is active.
        assertEquals(1, ConfigStore.protectionBits(app) and 1)
        // With the admin already on, admin mode finishes at once. With the status suspended,
        // filter mode finishes too.
        assertTrue(compliance(ComplianceActivity.MODE_ADMIN).get().isFinishing)
        ConfigStore.savePolicy(app, """{"status":"suspended"}""")
        assertTrue(compliance(ComplianceActivity.MODE_FILTER).get().isFinishing)
    }

    @Test fun accessDeniedButtonAndBackGoHome() {
        // A new activity is built for each exit path: the button, then back.
        for (useBack in listOf(false, true)) {
            val u = Robolectric.buildActivity(UnauthorizedActivity::class.java).setup().get()
            assertTrue(u.texts().contains("גישה לא מורשית"))
            if (useBack) u.onBackPressed() else u.viewWithText("חזור").performClick()
            assertTrue(shadowOf(u).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
            // Unlike the compliance screen, this screen finishes after sending the user home.
            assertTrue(u.isFinishing)
        }
    }
}
