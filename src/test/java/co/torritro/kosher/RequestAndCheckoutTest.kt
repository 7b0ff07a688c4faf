/*
 * Each test starts from fresh lab data and a paired device. It then drives RequestActivity or
 * SubscriptionCheckoutActivity and checks the result both on screen and in the lab's device
 * record. The checkout tests find the WebView and read the URL it loaded. They call its
 * WebViewClient directly to act as navigation and page loads. Between those calls they edit the
 * lab data to play the server's side of the payment. Background work is awaited with waitUntil.
 */
package co.torritro.kosher

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import co.torritro.kosher.vpn.KosherVpnService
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
import org.robolectric.shadows.ShadowVpnService

/** App requests and the membership checkout, against the lab stand-in. */
@RunWith(RobolectricTestRunner::class)
class RequestAndCheckoutTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun paired() {
        Lab.reset()
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
    }

    @Test fun requestABlockedAppAndAFreeTextOne() {
        installApp("com.waze", "Waze")
        installApp("com.social.feed", "Feed")
        var a = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        val listed = a.texts()
        assertTrue(listed.contains("com.social.feed"))
        // Of the installed apps, only com.social.feed is offered. Neither com.waze nor the app's
        // own package is listed.
        assertFalse(listed.contains("com.waze") || listed.contains(app.packageName))

        a.viewWithText("בקש פתיחה").performClick()
        waitUntil { a.texts().contains("הבקשה נשלחה") }
        assertEquals("com.social.feed", Lab.device().getJSONArray("requests").getJSONObject(0).getString("packageName"))
        // A fresh activity still shows the request as sent, so that state is kept outside the
        // first instance.
        a = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        assertTrue(a.texts().contains("הבקשה נשלחה"))

        // The free-text form's two EditTexts, expected in order: name, then note.
        val (name, note) = textViews(a.window.decorView).filterIsInstance<EditText>()
        a.viewWithText("שליחת בקשה").performClick()
        // An empty name is refused with a toast before anything is sent. Only one request exists
        // at this point.
        assertEquals("הזן שם אפליקציה", ShadowToast.getTextOfLatestToast())
        name.setText("מחשבון"); note.setText("לשיעורי בית")
        a.viewWithText("שליחת בקשה").performClick()
        waitUntil { Lab.device().getJSONArray("requests").length() == 2 }
        assertEquals("לשיעורי בית", Lab.device().getJSONArray("requests").getJSONObject(1).getString("note"))
    }

    @Test fun failedRequestKeepsTheButton() {
        installApp("com.social.feed", "Feed")
        // The lab now expects a different token than the one the device stored, so the request is
        // rejected and the button stays for a retry.
        Lab.editDevice { it.put("token", "revoked") }
        val a = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        a.viewWithText("בקש פתיחה").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("שליחת הבקשה נכשלה") }
        assertTrue(a.texts().contains("בקש פתיחה"))
    }

    private fun checkout(intent: Intent) = Robolectric.buildActivity(SubscriptionCheckoutActivity::class.java, intent).setup().get()

    /**
     * Walks the view tree level by level. Each level is the children of the one before, and an
     * empty level ends the sequence. The first WebView found is returned.
     */
    private fun web(a: SubscriptionCheckoutActivity) = generateSequence(listOf<android.view.View>(a.window.decorView)) { level ->
        level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
    }.flatten().filterIsInstance<WebView>().first()

    @Test fun upgradeLoadsTheCheckoutAndEndsUpgradedOnceTheLabMarksThePayment() {
        // With VPN consent reported as held, the resync started after the upgrade goes straight to
        // the service, which the last assertion reads.
        ShadowVpnService.setPrepareResult(null)
        val a = checkout(SubscriptionCheckoutActivity.upgradeIntent(app))
        val w = web(a)
        val url = shadowOf(w).lastLoadedUrl
        // The URL is the failure message. Product 101 is the upgrade offer from the lab data, and
        // the device parameter carries the lab's device.
        assertTrue(url, url.startsWith("https://store.example/checkout/?add-to-cart=101&ds_app=1&ds_device=TK1001"))
        val elsewhere = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://pay.elsewhere.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load a main-frame page on a host outside the checkout
        // hosts.
        assertTrue(w.webViewClient.shouldOverrideUrlLoading(w, elsewhere))

        // Only test code marks a device paid, by the lab's data.
        Lab.editPolicy { it.put("tier", "browser") }
        // The tier is changed before the order-received page finishes, so the check that follows
        // sees the device as paid.
        w.webViewClient.onPageFinished(w, "https://store.example/checkout/order-received/7/")
        waitUntil { a.texts().contains("המנוי שודרג לפרימיום") }
        assertEquals(KosherVpnService.ACTION_RESYNC, shadowOf(app).nextStartedService.action)
    }

    @Test fun renewalEndsRenewedWithTheNewDate() {
        val a = checkout(SubscriptionCheckoutActivity.renewIntent(app))
        val w = web(a)
        // Renewal uses product 102, not the upgrade's 101.
        assertTrue(shadowOf(w).lastLoadedUrl.contains("add-to-cart=102"))
        Lab.editPolicy { it.getJSONObject("subscription").put("expiresAt", "2028-06-01T00:00:00Z") }
        w.webViewClient.onPageFinished(w, "https://store.example/checkout/order-received/8/")
        waitUntil { a.texts().contains("המנוי חודש") }
        // The new expiry is shown as dd/MM/yyyy.
        assertTrue(a.texts().any { it.contains("01/06/2028") })
    }

    @Test fun checkoutRefusesWithoutAProductAndWhileTheStoreIsClosed() {
        Lab.editPolicy { it.remove("premiumOffer") }
        // Synced so the cached policy has no offer. The activity then finishes at once with a
        // toast.
        ConfigStore.sync(app)
        assertTrue(checkout(SubscriptionCheckoutActivity.upgradeIntent(app)).isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("לא ניתן לפתוח את התשלום"))
        val now = System.currentTimeMillis()
        // A quiet period from one second ago to an hour from now closes the store, so renewal is
        // refused with the short notice.
        Lab.editPolicy { it.put("quietPeriods", org.json.JSONArray().put(org.json.JSONObject().put("from", now - 1000).put("to", now + 3_600_000))) }
        ConfigStore.sync(app)
        assertTrue(checkout(SubscriptionCheckoutActivity.renewIntent(app)).isFinishing)
        assertEquals(StoreClosure.SHORT_NOTICE, ShadowToast.getTextOfLatestToast())
    }
}
