/*
 * Drives the store screen in Robolectric against the lab's catalog, reading the screen only
 * through its visible texts and clicks. The tests cover shelves, subshelves, search, install and
 * open, and the closure during a quiet period that lifts by itself. They also cover the entry
 * code, the members tab with its once-a-day renewal notice, and the set, change and remove dialog
 * for the store code. Each test first resets the lab and pairs, and some then edit the lab policy
 * and sync before opening the store.
 */
package co.torritro.kosher

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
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
import org.robolectric.shadows.ShadowDialog
import co.torritro.kosher.ui.StoreCodeDialog

/** The kosher store and its code, with the lab's catalog. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A fresh lab and a paired device for every test, so the store always has a policy and the
     * lab's catalog to show.
     */
    @Before fun paired() {
        Lab.reset()
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
    }

    private fun store(): StoreActivity {
        // The store is opened through its launcher entry. If StoreActivity is not among the
        // package's launcher activities, first throws and the test fails there.
        val launchers = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
        val info = launchers.first { it.activityInfo.name == StoreActivity::class.java.name }.activityInfo
        return Robolectric.buildActivity(StoreActivity::class.java, Intent().setClassName(info.packageName, info.name)).setup().get()
    }

    /**
     * Types into the first text field on screen, which is the search box on the store's pages used
     * here, then presses the search button.
     */
    private fun StoreActivity.search(q: String) {
        textViews(window.decorView).filterIsInstance<EditText>().first().setText(q)
        viewWithText("חיפוש").performClick()
    }

    /**
     * Keeps only the expected texts and requires them in exactly this order. A missing or repeated
     * text fails the check too.
     */
    private fun before(texts: List<String>, vararg inOrder: String) =
        assertEquals(inOrder.toList(), texts.filter { it in inOrder })

    @Test fun shelvesSearchAndInstall() {
        installApp("com.whatsapp", "WhatsApp")
        val s = store()
        val home = s.texts()
        // Everything above the shelves header is cut off, so the featured and games strips can't
        // satisfy the shelf checks.
        val shelves = home.drop(home.indexOf("מדפים"))
        before(shelves, "תקשורת", "בנקים", "אשראי ותשלומים", "תחבורה", "חניה ורכב", "בריאות", "יהדות", "משחקים")
        // The line right after a shelf's name is its summary of app and subshelf counts.
        assertEquals("4 אפליקציות · 2 מדפי משנה", shelves[shelves.indexOf("בנקים") + 1])
        assertEquals("2 אפליקציות", shelves[shelves.indexOf("תקשורת") + 1])
        // Featured picks, then the games strip: the pick first, backfilled from each subshelf.
        before(home.take(home.indexOf("מדפים") + 1), "מומלצים", "WhatsApp", "Waze", "תפילון", "משחקים", "שחמט כשר", "סודוקו", "פאזל תמונות", "מרוץ מכוניות", "מדפים")

        s.tap("בנקים")
        // Visits the members tab and returns, checking that the shelves still open after it.
        s.viewWithText("בלעדי למנויים").performClick()
        s.onBackPressed()
        before(s.texts(), "בנקים גדולים", "בנקים קטנים")
        s.tap("בנקים גדולים")
        before(s.texts(), "בנק הפועלים", "בנק לאומי", "דיסקונט")
        // This bank is not on the big-banks subshelf.
        assertFalse(s.texts().contains("הבינלאומי"))

        // Two backs lead from the subshelf to the home page, where the search box is.
        s.onBackPressed(); s.onBackPressed()
        s.search("קופות")
        before(s.texts(), "כללית", "מכבי")
        s.search("מחשבון")
        // A search with no match offers a request, and the query carries over as the request's
        // prefill.
        s.viewWithText("בקשת האפליקציה").performClick()
        assertEquals("מחשבון", shadowOf(s).nextStartedActivity.getStringExtra(RequestActivity.EXTRA_PREFILL))

        s.search("waze")
        s.viewWithText("התקנה").performClick()
        // Install goes to the Play Store app by a market link. The store also records what it is
        // waiting to launch, with the Play title to look for.
        val play = shadowOf(s).nextStartedActivity
        assertEquals("market://details?id=com.waze", play.dataString)
        assertEquals("com.android.vending", play.`package`)
        assertEquals("com.waze", ConfigStore.storeLaunchTarget(app)?.packageName)
        assertEquals(listOf("Waze Navigation & Live Traffic"), ConfigStore.storeLaunchTarget(app)?.playTitles)

        s.search("whatsapp")
        // WhatsApp was installed at the start of the test, so it offers open instead of install
        // and launches that package.
        s.viewWithText("פתיחה").performClick()
        assertEquals("com.whatsapp", shadowOf(s).nextStartedActivity.component?.packageName)
    }

    @Test fun closedInsideAQuietPeriodAndOpensByItselfAfter() {
        val now = System.currentTimeMillis()
        // A quiet period that began a minute ago and ends 1.5 s from now, pulled into the device
        // by the sync.
        Lab.editPolicy { it.put("quietPeriods", JSONArray().put(JSONObject().put("from", now - 60_000).put("to", now + 1_500))) }
        ConfigStore.sync(app)
        val s = store()
        assertTrue(s.texts().contains(StoreClosure.TITLE))
        // The message names the period's end as the time the store reopens.
        assertTrue(s.texts().contains(StoreClosure.message(now + 1_500)))
        assertFalse(s.texts().contains("מדפים"))
        // The sleep moves the wall clock past the period's end, and idling then runs whatever the
        // screen posted to reopen. Neither step works alone.
        Thread.sleep(1_600)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(s.texts().contains("מדפים"))
    }

    @Test fun codeAskedOnEntry() {
        // A code set before entry makes the store ask for it first.
        StoreLock.set(app, "2468")
        val s = store()
        val field = textViews(s.window.decorView).filterIsInstance<EditText>().first()
        field.setText("1111")
        s.viewWithText("כניסה").performClick()
        // One wrong try leaves 4 before the wait begins.
        assertTrue(s.texts().contains("הקוד שגוי. נותרו 4 ניסיונות לפני המתנה."))
        field.setText("2468")
        s.viewWithText("כניסה").performClick()
        assertTrue(s.texts().contains("מדפים"))
    }

    @Test fun membersTabLeadsToTheCheckoutAndTheRenewalNoticeShowsOnceADay() {
        // An expiry five days ahead falls within the renewal notice's range.
        val soon = java.time.Instant.ofEpochMilli(System.currentTimeMillis() + 5 * 86_400_000L).toString()
        Lab.editPolicy { it.getJSONObject("subscription").put("expiresAt", soon) }
        ConfigStore.sync(app)
        var s = store()
        assertTrue(s.texts().contains("המנוי שלך מסתיים בקרוב"))
        // A second opening on the same day shows no notice.
        s = store()
        assertFalse(s.texts().contains("המנוי שלך מסתיים בקרוב"))

        s.viewWithText("בלעדי למנויים").performClick()
        assertTrue(s.texts().contains("מנוי סטנדרט"))
        s.viewWithText("שדרוג לפרימיום ב-249 ₪").performClick()
        assertEquals(SubscriptionCheckoutActivity::class.java.name, shadowOf(s).nextStartedActivity.component?.className)
        // The renewal button's label is built from the price 199 by the same helper the screen
        // uses, and the intent it starts carries renew=true.
        s.viewWithText(RenewalNotice.renewLabel(199)).performClick()
        assertTrue(shadowOf(s).nextStartedActivity.getBooleanExtra("renew", false))
    }

    /**
     * The dialog Robolectric saw shown last, so each call must come after the dialog opens.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.texts() = textViews(window!!.decorView).map { it.text.toString() }
    private fun Dialog.fields() = textViews(window!!.decorView).filterIsInstance<EditText>()
    private fun Dialog.click(label: String) = textViews(window!!.decorView).first { it.text.toString() == label }.performClick()

    @Test fun storeCodeSetChangeRemove() {
        val s = store()
        s.viewWithText("קוד גישה לחנות").performClick()
        var d = dialog()
        // With no code set the dialog has two fields, the code and its repeat.
        val (fresh, again) = d.fields()
        fresh.setText("12"); again.setText("12"); d.click("הפעלת הקוד")
        assertTrue(d.texts().contains("הקוד צריך להיות 4 עד 8 ספרות."))
        fresh.setText("2468"); again.setText("2469"); d.click("הפעלת הקוד")
        assertTrue(d.texts().contains("שני הקודים אינם זהים."))
        again.setText("2468"); d.click("הפעלת הקוד")
        assertTrue(StoreLock.isSet(app))
        // The lab hears of the code from background work, so the main looper is run until its seen
        // pin reads "1".
        waitUntil { Lab.device().getJSONObject("seen").getString("pin") == "1" }

        // Now that a code is set, the same dialog shows three fields: current code, new code and
        // its repeat.
        StoreCodeDialog.show(s) {}
        d = dialog()
        val (current, newCode, newAgain) = d.fields()
        current.setText("0000"); newCode.setText("1357"); newAgain.setText("1357"); d.click("שינוי הקוד")
        assertTrue(d.texts().any { it.startsWith("הקוד הנוכחי שגוי") })
        // The new-code fields still hold 1357, but removal with the right current code clears the
        // lock, and the lab is told "0".
        current.setText("2468"); d.click("ביטול קוד הגישה")
        assertFalse(StoreLock.isSet(app))
        waitUntil { Lab.device().getJSONObject("seen").getString("pin") == "0" }
    }
}
