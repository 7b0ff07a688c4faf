/*
 * Pure-logic checks that need no lab. They cover ConfigStore.parse defaults and fallbacks,
 * StoreLock's code rules and waiting times, RenewalNotice's due window, repeat rule and wording,
 * and StoreMembership's checkout link and host rules. Only StoreLock keeps state, stored through
 * the app context, so its steps must run in the order written.
 */
package co.torritro.kosher

import co.torritro.kosher.vpn.DomainPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules sync, the store code, renewal and checkout rest on. */
@RunWith(RobolectricTestRunner::class)
class PolicyRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun parseDefaultsAndFallbacks() {
        val bare = ConfigStore.parse(JSONObject("{}"))
        assertEquals("active", bare.status)
        assertEquals("allowlist", bare.appMode)
        // assertSame: the shared default list object is reused, not rebuilt.
        assertSame(ScreenRule.DEFAULTS, bare.blockedScreens)
        assertEquals(DomainPolicy.BASELINE_BLOCK, bare.dns.blocklist)
        // The baseline blackholes media, so media is off unless the features say otherwise.
        assertFalse(bare.features.mediaAllowed)
        // The input is deliberately odd. appMode has a trailing space, dns is empty, and features
        // lack mediaAllowed while the threshold is 0.1. There are catalog entries without a
        // package, a bare string, an unparseable expiry, and an offer with a numeric product id
        // and zero price.
        val p = ConfigStore.parse(JSONObject("""{"appMode":"denylist ","dns":{},"name":"N","email":"e@x",
            "features":{"modestyThreshold":0.1,"modestyModelId":null},
            "catalog":[{"name":"no package"},"junk",{"packageName":"a.b"}],
            "subscription":{"expiresAt":"soon"},"premiumOffer":{"productId":5,"price":0}}"""))
        assertEquals("allowlist", p.appMode)
        // Unlike the bare {} case, this input has a dns object, and media comes out allowed.
        assertTrue(p.features.mediaAllowed)
        assertEquals(0.3f, p.features.modestyThreshold)
        assertNull(p.features.modestyModelId)
        // Only the entry with a packageName is kept, and its name falls back to that package.
        assertEquals(listOf("a.b"), p.catalog.map { it.name })
        assertNull(p.subscription)
        assertNull(p.premiumOffer)
        assertEquals("N" to "e@x", p.name to p.email)
    }

    @Test fun storeLockCountsWrongCodesThenWaitsAndTheServerResetAppliesOnce() {
        // The waiting time is 0 before five misses and 30 s at five. At 6 it is 60 s and at 9 it
        // is 480 s, which fits a doubling per extra miss. From 10 on it is capped at 600 s.
        assertEquals(listOf(0L, 30_000L, 60_000L, 480_000L, 600_000L, 600_000L), listOf(4, 5, 6, 9, 10, 1000).map { StoreLock.waitAfter(it) })
        assertFalse(StoreLock.set(app, "12a4"))
        assertTrue(StoreLock.set(app, "2468"))
        // Four misses count down the tries left from 4 to 1. The fifth miss returns Wait with 30
        // s, matching waitAfter(5).
        assertEquals(listOf(4, 3, 2, 1), (1..4).map { (StoreLock.attempt(app, "0000") as StoreLock.Attempt.Wrong).triesBeforeWait })
        assertEquals(30_000L, (StoreLock.attempt(app, "0000") as StoreLock.Attempt.Wait).millis)
        // While waiting even the right code is not checked.
        assertTrue(StoreLock.attempt(app, "2468") is StoreLock.Attempt.Wait)
        // Reset r1 clears the code, so an empty entry opens the store.
        assertTrue(StoreLock.applyServerReset(app, "r1"))
        assertTrue(StoreLock.attempt(app, "") is StoreLock.Attempt.Opened)
        StoreLock.set(app, "1357")
        // The same reset id is applied only once, so the newer code stays set.
        assertFalse(StoreLock.applyServerReset(app, "r1"))
        assertTrue(StoreLock.isSet(app))
    }

    @Test fun renewalWindowRepeatAndWording() {
        val day = 86_400_000L
        val exp = RenewalNotice.parseExpiry("2027-01-15T00:00:00Z")!!
        assertNull(RenewalNotice.parseExpiry("15/01/2027"))
        // The due window opens exactly 14 days before expiry, inclusive.
        assertFalse(RenewalNotice.isDue(exp - 14 * day - 1, exp))
        assertTrue(RenewalNotice.isDue(exp - 14 * day, exp))
        // Shown again only once a full day has passed since the time in the third argument. One
        // millisecond short returns false.
        assertFalse(RenewalNotice.shouldShow(exp - day, exp, exp - day - day + 1))
        assertTrue(RenewalNotice.shouldShow(exp - day, exp, exp - 2 * day))
        val utc = java.util.TimeZone.getTimeZone("UTC")
        // Half a day left counts as one day, and a day plus 1 ms counts as two, so partial days
        // round up.
        assertTrue(RenewalNotice.message(exp - day / 2, exp, "P", utc).contains("עוד יום אחד"))
        assertTrue(RenewalNotice.message(exp - day - 1, exp, "P", utc).contains("עוד 2 ימים"))
        // At expiry the text gives the date as dd/MM/yyyy in the time zone passed in.
        assertEquals("P היה בתוקף עד 15/01/2027. הסינון כבוי עד לחידוש.", RenewalNotice.message(exp, exp, "P", utc))
    }

    @Test fun checkoutLinkAndHosts() {
        // Query values are form-encoded: a space becomes +, + becomes %2B, & becomes %26, and
        // Hebrew is percent-encoded UTF-8.
        assertEquals("https://store.example/checkout/?add-to-cart=7&ds_app=1&ds_device=A+1&ds_name=%D7%90&ds_phone=%2B972&ds_email=a%26b",
            StoreMembership.checkoutUrl(7, "A 1", "א", "+972", "a&b"))
        // Matching ignores case and accepts subdomains of listed hosts. A lookalike prefix or
        // suffix, or null, is refused.
        assertTrue(listOf("store.example", "Pay.Store.Example", "secure.yaad.net", "hyp.co.il").all { StoreMembership.checkoutHostAllowed(it) })
        assertFalse(listOf("evilstore.example", "store.example.evil", null).any { StoreMembership.checkoutHostAllowed(it) })
        // The order-received path counts only when an order number follows it.
        assertTrue(StoreMembership.isOrderReceived("https://store.example/checkout/order-received/12/?key=x"))
        assertFalse(StoreMembership.isOrderReceived("https://store.example/checkout/order-received/"))
        // An empty plan name falls back to a name chosen by the tier, here "strict".
        assertEquals("מנוי חסימה מלאה", StoreMembership.planName("", "strict"))
    }
}
