/*
 * Runs the guard's decision functions on fixed strings, flags and timestamps and asserts each
 * result directly. No test shares state with another, and the only object with state, the liveness
 * tracker, is created fresh inside its own test. The cases come in pairs that differ in one input,
 * so each pair shows which input changes the outcome.
 */
package co.torritro.kosher

import co.torritro.kosher.PlayPage.SessionVerdict.BROWSE
import co.torritro.kosher.PlayPage.SessionVerdict.INSTALL_PAGE
import co.torritro.kosher.PlayPage.SessionVerdict.OPEN
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The guard's matchers. Pure: no device. */
class GuardRulesTest {

    @Test fun playVerdictsAndNames() {
        val s = PlayPage::Screen
        // Unless a case overrides them, seen is false, since is 5,000 and the last argument is
        // fixed at 2,500.
        fun judge(screen: PlayPage.Screen, seen: Boolean = false, since: Long = 5_000) = PlayPage.judgeSession(screen, seen, since, 2_500)
        assertEquals(INSTALL_PAGE, judge(s(true, false, false, false, true)))
        // This is the same screen as the BROWSE case below. Only since differs: 1,000 here, below
        // 2,500, against the default 5,000.
        assertEquals(OPEN, judge(s(false, false, false, false, true), since = 1_000))
        assertEquals(INSTALL_PAGE, judge(s(false, false, false, true, false)))
        assertEquals(BROWSE, judge(s(false, false, false, false, true)))
        // With seen true, a screen whose third flag is also set gives OPEN, while the same screen
        // without that flag gives BROWSE.
        assertEquals(OPEN, judge(s(false, false, true, true, false), seen = true))
        assertEquals(BROWSE, judge(s(false, false, false, true, false), seen = true))
        // The full name comes first, then the part before " · ". The short name "W" passed in does
        // not appear in the result.
        assertEquals(listOf("Waze · GPS", "Waze"), PlayPage.targetNames("Waze · GPS", listOf("W")))
        // A name that is only the start of a longer word is no match. A right-to-left mark and a
        // non-breaking space around the word still allow one.
        assertFalse(PlayPage.namesTarget("Eating out", listOf("Eat"), ""))
        assertTrue(PlayPage.namesTarget("\u200FEat\u00A0now", listOf("Eat"), ""))
        // With no names, the package id found after "id=" in the text is enough.
        assertTrue(PlayPage.namesTarget("id=com.eat.app", emptyList(), "com.eat.app"))
        // The label still counts when wrapped in a right-to-left mark and spaces.
        assertTrue(PlayPage.isInstallLabel("\u200F התקנה "))
    }

    @Test fun settingsReasons() {
        assertEquals("reset", ProtectedSettings.bypassReason("Factory data reset", false))
        // The same phrase after 200 filler characters gives no reason.
        assertNull(ProtectedSettings.bypassReason("x".repeat(200) + "Factory data reset", false))
        assertEquals("developer options", ProtectedSettings.bypassReason("Wireless debugging", false))
        assertNull(ProtectedSettings.bypassReason("Private DNS", false))
        // The title alone gives nothing, but together with the provider hostname line it does.
        assertEquals("private dns", ProtectedSettings.bypassReason("Private DNS\nprovider hostname", false))
        assertNull(ProtectedSettings.bypassReason("Clear storage", false))
        // The second argument decides whether clearing storage counts.
        assertEquals("clear app data", ProtectedSettings.bypassReason("Clear storage", true))
        assertEquals("extra user", ProtectedSettings.bypassReason("Users\nAdd guest", false))
        assertTrue(ProtectedSettings.isGuardServicePage("שומר Torritro\nשימוש בשומר Torritro", "שומר Torritro"))
        // A prompt that names another app is not the guard's own, even though the names list holds
        // an empty entry.
        assertFalse(ProtectedSettings.isUninstallPrompt("Do you want to uninstall Waze?", listOf("Torritro", "")))
    }

    @Test fun hostedAndWhatsAppSurfaces() {
        // !! makes the test fail outright if the host has no rule.
        val rule = HostedSurface.ruleFor("com.google.android.googlequicksearchbox")!!
        assertTrue(HostedSurface.allows(rule, "com.google.android.apps.gsa.RobinActivity", false))
        assertFalse(HostedSurface.allows(rule, "com.google.android.apps.gsa.SearchActivity", true))
        assertTrue(HostedSurface.allows(rule, "com.android.chooser.Chooser", true))
        // The chooser passes only when the third argument is true. The host's search activity
        // fails even when it is true.
        assertFalse(HostedSurface.allows(rule, "com.android.chooser.Chooser", false))
        assertTrue(WhatsAppSurface.judgesTabs(false, null))
        assertFalse(WhatsAppSurface.judgesTabs(false, "com.whatsapp.Conversation"))
        assertTrue(WhatsAppSurface.judgesTabs(false, "com.whatsapp.HomeActivity"))
        assertTrue(WhatsAppSurface.isUpdatesLabel(" עדכונים 3 "))
        // A count and surrounding spaces still read as the label. A long tail of extra text does
        // not.
        assertFalse(WhatsAppSurface.isUpdatesLabel("Updates " + "x".repeat(40)))
        assertTrue(WhatsAppSurface.isBottomNavId("com.whatsapp:id/bottom_nav_container"))
    }

    @Test fun screenRulesFallBackToTheDefaults() {
        // assertSame checks that the shared DEFAULTS instance itself is returned for null input,
        // and for an array holding an object with only a package name and a bare string.
        assertSame(ScreenRule.DEFAULTS, ScreenRule.fromJson(null))
        assertSame(ScreenRule.DEFAULTS, ScreenRule.fromJson(JSONArray("""[{"packageName":"a"},"x"]""")))
        val rules = ScreenRule.fromJson(JSONArray("""[{"classFragments":["Promo"],"label":"Me"}]"""))
        // The label and class fragment match regardless of case. When a rule names a label, a null
        // label fails.
        assertTrue(rules.single().matches("any.pkg", "ME", "x.PROMOActivity"))
        assertFalse(rules.single().matches("any.pkg", null, "x.PromoActivity"))
    }

    @Test fun guardLivenessWindows() {
        val t = GuardState.Tracker(staleMs = 30_000, startGraceMs = 8_000)
        t.beat(100)
        // A beat before any connection does not count as running.
        assertFalse(t.running(100))
        t.processStarted(1_000)
        assertTrue(t.runningOrStarting(9_000))
        // Starting at 1,000 with an 8,000 grace holds through 9,000 inclusive and ends at 9,001.
        assertFalse(t.runningOrStarting(9_001))
        t.connected(10_000); t.beat(20_000)
        assertTrue(t.running(50_000))
        // After connecting, the beat at 20,000 with a 30,000 staleness window lasts through 50,000
        // and not one millisecond more.
        assertFalse(t.running(50_001))
        t.gone(); t.beat(50_000)
        // After gone(), a new beat no longer makes the tracker running.
        assertFalse(t.running(50_000))
    }
}
