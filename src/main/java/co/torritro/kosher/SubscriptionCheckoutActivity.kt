package co.torritro.kosher

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import co.torritro.kosher.ui.Ui
import co.torritro.kosher.vpn.VpnControl
import kotlin.concurrent.thread

/**
 * The embedded store checkout, for a new premium purchase or for a renewal
 * of the existing subscription.  This screen only detects that the store
 * reported the order as received.
 *
 * The change itself is never decided by the embedded page: after the order
 * is received we ask our own API - [ConfigStore.sync] returns the refreshed
 * [Policy] - and poll until the membership has really moved.
 */
class SubscriptionCheckoutActivity : AppCompatActivity() {

    private var web: WebView? = null
    private var waiting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any data URI on the launching intent opens a renewal, as does the renew extra. Only a
        // plain intent with neither opens a new purchase.
        val renew = intent?.data != null || intent?.getBooleanExtra(EXTRA_RENEW, false) == true
        val cached = ConfigStore.cachedPolicy(this)
        // baseline for "did the membership change?": a renewal must move
        // expiresAt past this value.
        val expiryBefore = cached?.subscription?.expiresAt ?: 0L
        // A productId of 0 means there is nothing to sell. That happens when no policy is cached
        // or the policy has no matching product, and the check below then refuses to open
        // checkout.
        val productId = when {
            cached == null -> 0
            renew -> cached.subscription?.renewProductId ?: 0
            else -> cached.premiumOffer?.productId ?: 0
        }

        // This runs before the product check, so a closed store shows the closure message even
        // when no product is available.
        if (StoreClosure.isClosed(cached)) {
            Toast.makeText(
                this,
                "החנות לא פעילה בשבת ובחג. אפשר לחזור בצאת השבת או החג.",
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }
        if (cached == null || productId <= 0) {
            Toast.makeText(
                this,
                "לא ניתן לפתוח את התשלום מהמכשיר הזה. פנו למעבדת Nortiva בטלפון 050-1234567.",
                Toast.LENGTH_LONG,
            ).show()
            finish()
            return
        }

        onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val w = web
                    // Back steps through the page history only until polling starts. After that it
                    // closes the screen.
                    if (w != null && w.canGoBack() && !waiting) w.goBack() else finish()
                }
            },
        )

        val (root, col) = Ui.screen(this, padded = false)
        col.addView(
            Ui.body(
                this,
                "תשלום מאובטח באתר Nortiva",
                sizeSp = 12.5f,
            ),
            Ui.lp(this, top = 0),
        )

        val w = WebView(this)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.setBackgroundColor(Color.WHITE)
        w.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        )
        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest?,
            ): Boolean {
                // block navigation to any host not allowed for checkout
                val host = request?.url?.host
                // Returning true cancels the load, so a disallowed host never opens inside the
                // WebView.
                return !StoreMembership.checkoutHostAllowed(host)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // This can fire more than once on the order-received page. The waiting flag in
                // awaitChange keeps it to a single poll.
                if (url != null && StoreMembership.isOrderReceived(url)) {
                    awaitChange(renew, expiryBefore)
                }
            }
        }
        web = w
        col.addView(w)

        setContentView(root)
        w.loadUrl(StoreMembership.checkoutUrl(productId, cached.shortCode, cached.name, cached.phone, cached.email))
    }

    override fun onDestroy() {
        // Releases the WebView when the activity goes away before showMessage has already done so.
        web?.destroy()
        web = null
        super.onDestroy()
    }

    /**
     * Poll our API until membership REALLY moved (see class header) - never
     * trust the embedded URL.  For a RENEWAL the gate is that the
     * subscription now shows a later `expiresAt`; for a purchase, that the
     * tier is premium.
     */
    private fun awaitChange(renew: Boolean, expiryBefore: Long) {
        // waiting is never reset, so each activity instance polls at most once.
        if (waiting) return
        waiting = true
        showMessage(
            icon = R.drawable.ic_refresh,
            title = "התשלום התקבל",
            text = "מעדכנים את המנוי שלך. זה לוקח כמה שניות.",
            done = false,
        )
        val activity = this
        thread {
            var updated: Policy? = null
            for (attempt in 0 until POLL_ATTEMPTS) {
                // A failed sync counts as "not changed" and the loop keeps waiting.
                val p = runCatching { ConfigStore.sync(activity) }.getOrNull()
                // When no expiry was cached, expiryBefore is 0, so any positive expiresAt counts
                // as a renewal.
                val changed = p != null && if (renew) {
                    // a renewal extends the subscription's expiry
                    (p.subscription?.expiresAt ?: 0L) > expiryBefore
                } else {
                    // a purchase shows up as a premium tier
                    StoreMembership.isPremium(p.tier)
                }
                if (changed) {
                    updated = p
                    break
                }
                // Every miss sleeps, including the last one. The worst case is 30 × 4 s = 120 s
                // plus the time of each sync.
                Thread.sleep(POLL_EVERY_MS)
            }
            // The tunnel is resynced only after a confirmed change. A failure there is ignored and
            // the result screen still shows.
            if (updated != null) {
                // the refreshed entitlement -> immediate tunnel reconcile
                runCatching { VpnControl.resync(activity) }
            }
            runOnUiThread {
                // The worker thread can outlive the activity. In that case the UI is skipped, but
                // the resync above has already run.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val p = updated
                val until = p?.subscription?.let { RenewalNotice.dateText(it.expiresAt) }
                when {
                    // A null result means every poll ran out without the membership moving.
                    p == null -> showMessage(
                        icon = R.drawable.ic_alert,
                        title = "התשלום התקבל, העדכון עוד לא הגיע",
                        text = "לא צריך לשלם שוב. המעבדה תשלים את העדכון. אפשר לפנות אלינו בטלפון 050-1234567.",
                        done = true,
                    )
                    renew -> showMessage(
                        icon = R.drawable.ic_shield_check,
                        title = "המנוי חודש",
                        text = "המנוי שלך בתוקף עד $until.",
                        done = true,
                    )
                    else -> showMessage(
                        icon = R.drawable.ic_shield_check,
                        title = "המנוי שודרג לפרימיום",
                        text = "דפדפן כרום הכשר פתוח עכשיו במכשיר שלך, והמנוי בתוקף עד " +
                            until +
                            ". אפשר לפתוח את הדפדפן מהחנות, בלשונית \"בלעדי למנויים\".",
                        done = true,
                    )
                }
            }
        }
    }

    private fun showMessage(icon: Int, title: String, text: String, done: Boolean) {
        val (root, col) = Ui.screen(this)
        col.gravity = Gravity.CENTER_HORIZONTAL
        col.addView(
            Ui.iconTile(this, icon, R.color.ds_primary, R.color.ds_surface),
            LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)).apply {
                topMargin = Ui.dp(this@SubscriptionCheckoutActivity, 36)
            },
        )
        col.addView(
            Ui.heading(this, title, sizeSp = 22f).apply { gravity = Gravity.CENTER },
            Ui.lp(this, top = 18),
        )
        col.addView(
            Ui.body(this, text).apply { gravity = Gravity.CENTER },
            Ui.lp(this, top = 8),
        )
        if (done) {
            // Only the final messages get a finish button. The in-progress message can be left
            // only with back.
            col.addView(
                Ui.button(this, "סיום", null) { finish() },
                Ui.lp(this, top = 22),
            )
        }
        // the WebView is gone now: release it before dropping the reference
        web?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        web = null
        setContentView(root)
    }

    companion object {
        private const val EXTRA_RENEW = "renew"
        // 30 polls, 4 seconds apart: about two minutes.
        private const val POLL_ATTEMPTS = 30
        private const val POLL_EVERY_MS = 4_000L

        /** Open the embedded NEW-purchase checkout. */
        fun upgradeIntent(ctx: Context): Intent = Intent(ctx, SubscriptionCheckoutActivity::class.java)

        /** Open the embedded RENEWAL of the existing subscription. */
        fun renewIntent(ctx: Context): Intent =
            Intent(ctx, SubscriptionCheckoutActivity::class.java).putExtra(EXTRA_RENEW, true)
    }
}
