/*
 * Drives the real accessibility guard under Robolectric. Each test sends window-state events and
 * reads what the guard did. Before every test, setUp pairs the device and records the guard as an
 * enabled accessibility service. It also makes the app an active device admin, turns the filter
 * flag on, installs two apps, then creates and connects the service. Tests that change the policy
 * edit the lab copy and then call ConfigStore.sync, because the guard only sees the change after
 * that sync.
 */
package co.torritro.kosher

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import co.torritro.kosher.vpn.KosherVpnService
import org.json.JSONArray
import org.json.JSONObject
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

/** The accessibility guard, fed window events as Android would. */
@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var guard: GuardAccessibilityService

    @Before fun setUp() {
        Lab.reset()
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
        val me = ComponentName(app, GuardAccessibilityService::class.java).flattenToString()
        // The secure setting holds the flattened component name. Listing the guard there is how it
        // counts as enabled, which the first test checks through GuardState.isWorking.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, me)
        (app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).let {
            shadowOf(it).setActiveAdmin(ComponentName(app, AdminReceiver::class.java))
        }
        filterOn(true)
        // Under the lab policy, the tests show the first app passing and the second refused.
        installApp("com.waze", "Waze")
        installApp("com.social.feed", "Feed")
        // create() only runs onCreate, so the connection callback is called by hand.
        guard = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()
        guard.onServiceConnected()
    }

    // The filter's running flag is the VPN service's own; the VPN tests run it for real.
    private fun filterOn(on: Boolean) =
        KosherVpnService::class.java.getDeclaredField("running").apply { isAccessible = true }.setBoolean(null, on)

    /**
     * kids is a vararg after defaulted parameters, so a call with children must pass text,
     * selected and id by position first. A text node with no children gets a button class name.
     */
    private fun node(text: String?, selected: Boolean = false, id: String? = null, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text; isSelected = selected; viewIdResourceName = id
            if (text != null && kids.isEmpty()) className = "android.widget.Button"
            kids.forEach { shadowOf(this).addChild(it) }
        }

    private enum class Seen { NOTHING, BACK, HOME, DENIED, COMPLIANCE }

    /** Delivers one window change and says what the guard did. */
    private fun show(pkg: String, cls: String, vararg text: String, root: AccessibilityNodeInfo? = null): Seen {
        // The root is set before the event. A null root leaves the guard only the event's own
        // text.
        shadowOf(guard).setRootInActiveWindow(root)
        // Global actions are counted before the event, so only an action caused by this event
        // counts.
        val actions = shadowOf(guard).globalActionsPerformed.size
        guard.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg; className = cls; text.forEach { this.text.add(it) }
        })
        // nextStartedActivity removes the entry it returns, so each call sees only what its own
        // event started.
        val started = shadowOf(guard).nextStartedActivity
        // A started activity is checked before any global action, so a denial or compliance screen
        // outranks a back or home action from the same event.
        return when {
            started?.component?.className == UnauthorizedActivity::class.java.name -> Seen.DENIED
            started?.component?.className == ComplianceActivity::class.java.name -> Seen.COMPLIANCE
            shadowOf(guard).globalActionsPerformed.size == actions -> Seen.NOTHING
            shadowOf(guard).globalActionsPerformed.last() == GLOBAL_ACTION_BACK -> Seen.BACK
            shadowOf(guard).globalActionsPerformed.last() == GLOBAL_ACTION_HOME -> Seen.HOME
            else -> error("unexpected action")
        }
    }

    @Test fun blocksAppsThePolicyDoesNotAllow() {
        assertTrue(GuardState.isWorking(app))
        assertEquals(Seen.DENIED, show("com.social.feed", "com.social.feed.Main"))
        assertEquals(Seen.NOTHING, show("com.waze", "com.waze.MainActivity"))
        assertEquals(Seen.NOTHING, show("com.android.systemui", "com.android.systemui.Shade"))
        filterOn(false)
        // With the filter off, even an allowed app brings up the compliance screen.
        assertEquals(Seen.COMPLIANCE, show("com.waze", "com.waze.MainActivity"))
        // An unpaired or suspended device is never blocked.
        Lab.editPolicy { it.put("status", "suspended") }
        ConfigStore.sync(app)
        // With the policy status set to suspended and synced, the app that was refused before
        // passes.
        assertEquals(Seen.NOTHING, show("com.social.feed", "com.social.feed.Main"))
    }

    @Test fun adScreensAreLeftByDefaultsAndByThePolicysRules() {
        // An ad activity is sent back by the default screen rules before the policy names any.
        assertEquals(Seen.BACK, show("com.waze", "com.google.android.gms.ads.AdActivity"))
        Lab.editPolicy {
            it.put("blockedScreens", JSONArray().put(JSONObject().put("packageName", "com.waze").put("classFragments", JSONArray().put("Promo"))))
        }
        ConfigStore.sync(app)
        assertEquals(Seen.BACK, show("com.waze", "com.waze.PromoActivity"))
        // The policy's fragment rule sends back only the matching class; the app's main screen
        // passes.
        assertEquals(Seen.NOTHING, show("com.waze", "com.waze.MainActivity"))
        // A rule whose package and label are JSON null holds for any app.
        Lab.editPolicy {
            it.put("blockedScreens", JSONArray().put(JSONObject().put("packageName", JSONObject.NULL).put("label", JSONObject.NULL)
                .put("classFragments", JSONArray().put("Promo"))))
        }
        ConfigStore.sync(app)
        // JSON null for the package and label makes the rule apply to every app.
        assertEquals(Seen.BACK, show("com.waze", "com.waze.PromoActivity"))
    }

    @Test fun settingsBypassesAndUninstallAreRefused() {
        assertEquals(Seen.BACK, show("com.android.settings", "com.android.settings.SubSettings", "Factory data reset", "Erase all data"))
        assertEquals(Seen.BACK, show("com.android.settings", "com.android.settings.SubSettings", "Private DNS", "Private DNS provider hostname"))
        assertEquals(Seen.NOTHING, show("com.android.settings", "com.android.settings.SubSettings", "Display", "Brightness level"))
        // The prompt names the app itself through app_name, so the test follows whatever that
        // string holds.
        assertEquals(Seen.BACK, show("com.google.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity",
            "Do you want to uninstall ${app.getString(R.string.app_name)}?"))
    }

    @Test fun playPassesOnlyInsideAnArmedStoreLaunch() {
        // With no store launch armed, any store screen is sent home.
        assertEquals(Seen.HOME, show(GuardAccessibilityService.PLAY_PACKAGE, "com.google.android.finsky.activities.MainActivity", "For you"))
        ConfigStore.markStoreLaunch(app, "com.waze", "Waze", listOf("Waze Navigation & Live Traffic"))
        // The page tree holds the target's name and an Install label, as the armed launch expects.
        val page = node(null, false, null, node("Waze Navigation & Live Traffic"), node("Install"), node("About this app"))
        assertEquals(Seen.NOTHING, show(GuardAccessibilityService.PLAY_PACKAGE, "com.google.android.finsky.activities.MainActivity", root = page))
        // This waits 2.6 seconds of real time. After it, a browse screen is sent home and the
        // launch no longer counts as active.
        Thread.sleep(2_600)
        assertEquals(Seen.HOME, show(GuardAccessibilityService.PLAY_PACKAGE, "com.google.android.finsky.activities.MainActivity", "For you", "Top charts"))
        assertFalse(ConfigStore.storeLaunchActive(app))
    }

    @Test fun hostedGuestPassesWhileAllowedAndTheHostDoesNot() {
        val host = "com.google.android.googlequicksearchbox"
        val gemini = "com.google.android.apps.search.robin.GeminiActivity"
        installApp(host, "Google")
        assertEquals(Seen.DENIED, show(host, gemini))
        Lab.editPolicy { it.getJSONArray("allowedApps").put("com.google.android.apps.bard") }
        ConfigStore.sync(app)
        // Allowing the guest's own package lets its activity pass inside the host, while the
        // host's search screen stays denied.
        assertEquals(Seen.NOTHING, show(host, gemini))
        assertEquals(Seen.DENIED, show(host, "com.google.android.googlequicksearchbox.SearchActivity"))
    }

    @Test fun whatsAppUpdatesTabIsLeft() {
        // Builds a tree with the bottom navigation id and two tabs, and marks the named tab as
        // selected.
        fun home(selected: String) = node(null, false, null,
            node(null, false, "com.whatsapp:id/bottom_nav", node("צ'אטים", selected == "צ'אטים"), node("עדכונים", selected == "עדכונים")))
        assertEquals(Seen.BACK, show("com.whatsapp", "com.whatsapp.HomeActivity", root = home("עדכונים")))
        assertEquals(Seen.NOTHING, show("com.whatsapp", "com.whatsapp.HomeActivity", root = home("צ'אטים")))
    }

    @Test fun connectingStartsTheFilterWhenConsentIsHeld() {
        filterOn(false)
        // A null prepare result means VPN consent is already held, so connecting should start the
        // filter service.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        guard.onServiceConnected()
        assertEquals(KosherVpnService.ACTION_START, shadowOf(app).nextStartedService?.action)
        // Destroying the guard clears the running flag.
        guard.onDestroy()
        assertFalse(GuardState.isRunning)
    }
}
