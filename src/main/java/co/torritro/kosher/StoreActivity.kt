/*
 * Draws the store from ConfigStore's cached policy and redraws the whole screen on every change of
 * state. render picks one of four views: a waiting message when there is no policy, the closed
 * notice during a quiet period, the code lock, or the store itself. Inside the store, the
 * navigation fields choose what is shown, and Back unwinds them one level at a time. A main-thread
 * handler reruns render at the next quiet-period edge and when a renewal notice expires; onPause
 * cancels these redraws. Install buttons arm a store launch in ConfigStore before opening Play.
 */
package co.torritro.kosher

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.torritro.kosher.ui.StoreCodeDialog
import co.torritro.kosher.ui.Ui

/**
 * The kosher store, built from the cached policy's catalog: featured and games strips, the
 * category shelves and their subshelves, search, and the members tab. Closed on Shabbat and
 * holidays; behind the store code when one is set. Apps install through Play inside an armed
 * store launch, so the guard lets Play show just that app's page.
 */
class StoreActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every scheduled redraw posts this same runnable, so a single removeCallbacks call cancels
     * all of them.
     */
    private val rerender = Runnable { render() }
    // Where the user is: the members tab, or a shelf / subshelf / search of the store tab.
    private var members = false
    /**
     * category names a top shelf and subcategory a subshelf within it. subcategory is only ever
     * set while category is set.
     */
    private var category: String? = null
    private var subcategory: String? = null
    /**
     * A non-empty query shows search results instead of the shelves. The search button clears both
     * shelf fields when it sets the query.
     */
    private var query = ""
    // The code was entered for this visit.
    private var unlocked = false
    // Until when the renewal notice stays on screen.
    private var noticeUntil = 0L

    /**
     * Each return to the screen redraws it, which picks up a newer cached policy and schedules the
     * timed redraws again.
     */
    override fun onResume() { super.onResume(); render() }
    /**
     * Pending redraws are dropped while the screen is hidden, and onResume schedules them again.
     */
    override fun onPause() { handler.removeCallbacks(rerender); super.onPause() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The members tab hides the shelves, so it is what Back leaves first.
        when {
            // Each press of Back unwinds one level. For example, a subshelf opened from a shelf
            // goes back to that shelf, then to the top, and the next press closes the activity.
            members -> members = false
            subcategory != null -> subcategory = null
            category != null -> category = null
            query.isNotEmpty() -> query = ""
            else -> { super.onBackPressed(); return }
        }
        render()
    }

    private fun render() {
        // Pending redraws are cleared first, so each render leaves only the redraws it schedules
        // itself.
        handler.removeCallbacks(rerender)
        val policy = ConfigStore.cachedPolicy(this)
        val (root, col) = Ui.screen(this)
        val now = System.currentTimeMillis()
        // The store opens and closes by itself at the next quiet-period edge.
        policy?.let { StoreClosure.nextChange(now, it.quietPeriods) }?.let { handler.postDelayed(rerender, (it - now).coerceAtLeast(0)) }
        // This is non-null while a quiet period is in force. It is checked before the lock, so a
        // closed store never asks for the code.
        val closedUntil = policy?.let { StoreClosure.closedUntil(now, it.quietPeriods) }
        when {
            policy == null -> col.addView(Ui.body(this, "החנות תיפתח אחרי שהמכשיר יחובר למעבדה."))
            closedUntil != null -> {
                col.gravity = Gravity.CENTER
                col.addView(Ui.iconTile(this, R.drawable.ic_lock), LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)).apply { gravity = Gravity.CENTER_HORIZONTAL })
                col.addView(Ui.heading(this, StoreClosure.TITLE, 22f).apply { gravity = Gravity.CENTER }, Ui.lp(this, 16))
                col.addView(Ui.body(this, StoreClosure.message(closedUntil)).apply { gravity = Gravity.CENTER }, Ui.lp(this, 8))
            }
            // unlocked belongs to this activity instance. A new instance asks for the code again,
            // but redraws of this one do not.
            StoreLock.isSet(this) && !unlocked -> renderLock(col)
            else -> renderStore(col, policy, now)
        }
        setContentView(root)
    }

    private fun renderLock(col: LinearLayout) {
        col.gravity = Gravity.CENTER
        col.addView(Ui.heading(this, "קוד גישה לחנות", 22f).apply { gravity = Gravity.CENTER })
        col.addView(Ui.body(this, "הזינו את קוד החנות כדי להיכנס.").apply { gravity = Gravity.CENTER }, Ui.lp(this, 8))
        val field = StoreCodeDialog.codeField(this, "קוד")
        col.addView(field, Ui.lp(this, 16))
        val notice = Ui.body(this, "", R.color.ds_danger, 13.5f).apply { gravity = Gravity.CENTER }
        col.addView(notice, Ui.lp(this, 8))
        col.addView(Ui.button(this, "כניסה", R.drawable.ic_check) {
            // The entered code is trimmed. Wrong and Wait clear the field and show either how many
            // tries remain or how long to wait.
            when (val r = StoreLock.attempt(this, field.text.toString().trim())) {
                is StoreLock.Attempt.Opened -> { unlocked = true; render() }
                is StoreLock.Attempt.Wrong -> { field.setText(""); notice.text = "הקוד שגוי. נותרו ${r.triesBeforeWait} ניסיונות לפני המתנה." }
                is StoreLock.Attempt.Wait -> { field.setText(""); notice.text = "יותר מדי ניסיונות שגויים. אפשר לנסות שוב בעוד ${StoreCodeDialog.waitText(r.millis)}." }
            }
        }, Ui.lp(this, 12))
    }

    private fun renderStore(col: LinearLayout, policy: Policy, now: Long) {
        val catalog = policy.catalog
        col.addView(Ui.heading(this, getString(R.string.store_name), 24f))
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The active tab is drawn as the filled button, since outlined is true only for the
            // tab that is not shown.
            addView(Ui.button(this@StoreActivity, "חנות", R.drawable.ic_store, outlined = members) { members = false; render() }, weighted())
            addView(Ui.button(this@StoreActivity, "בלעדי למנויים", R.drawable.ic_user, outlined = !members) { members = true; render() }, weighted())
        }, Ui.lp(this, 12))
        // The renewal notice sits above both tabs, so it is drawn before the members tab returns
        // early.
        renewalNotice(col, policy, now)
        if (members) return renderMembers(col, policy)

        // The field is prefilled with the current query, so a redraw keeps the search text on
        // screen.
        val search = Ui.input(this, "חיפוש אפליקציה", InputType.TYPE_CLASS_TEXT).apply { setSingleLine(true); setText(query) }
        col.addView(search, Ui.lp(this, 14))
        col.addView(Ui.button(this, "חיפוש", R.drawable.ic_search, outlined = true) {
            query = search.text.toString().trim(); category = null; subcategory = null; render()
        }, Ui.lp(this, 8))

        // The property is copied to a local so it can be smart-cast to non-null inside the
        // branches.
        val cat = category
        when {
            query.isNotEmpty() -> {
                val found = StoreShelves.search(catalog, query).sortedWith(CatalogAppNameComparator())
                section(col, "תוצאות חיפוש")
                found.forEach { appRow(col, it) }
                // When nothing matches, a button offers to request the searched name, passing it
                // to RequestActivity as the prefill.
                if (found.isEmpty()) {
                    col.addView(Ui.body(this, "לא נמצאה אפליקציה בשם \"$query\"."), Ui.lp(this, 8))
                    col.addView(Ui.button(this, "בקשת האפליקציה", R.drawable.ic_plus_circle) {
                        startActivity(Intent(this, RequestActivity::class.java).putExtra(RequestActivity.EXTRA_PREFILL, query))
                    }, Ui.lp(this, 10))
                }
            }
            cat != null && subcategory != null -> {
                section(col, "$cat · $subcategory")
                StoreShelves.apps(catalog, cat, subcategory).forEach { appRow(col, it) }
            }
            cat != null -> {
                section(col, cat)
                StoreShelves.subcategories(catalog, cat).forEach { s -> shelfRow(col, s) { subcategory = s.name; render() } }
                // The subshelves are listed first, then the apps that StoreShelves.apps returns
                // for an empty subcategory.
                StoreShelves.apps(catalog, cat, "").forEach { appRow(col, it) }
            }
            else -> {
                section(col, "מומלצים")
                StoreShelves.featured(catalog, policy.featured).forEach { appRow(col, it) }
                val games = StoreShelves.featuredGames(catalog, policy.featuredGames)
                // The games heading and its strip appear only when there are games to show.
                if (games.isNotEmpty()) {
                    section(col, StoreShelves.GAMES_CATEGORY)
                    games.forEach { appRow(col, it) }
                }
                section(col, "מדפים")
                StoreShelves.orderedCategories(catalog).forEach { s -> shelfRow(col, s) { category = s.name; render() } }
            }
        }
        // This button is shown under every store-tab view, and the dialog's callback redraws the
        // screen.
        col.addView(Ui.button(this, "קוד גישה לחנות", R.drawable.ic_lock, outlined = true) {
            StoreCodeDialog.show(this) { render() }
        }, Ui.lp(this, 24))
    }

    /**
     * Weight 1 at zero width splits the row evenly between the two tab buttons, each with a 6dp
     * end margin.
     */
    private fun weighted() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(this@StoreActivity, 6) }

    private fun section(col: LinearLayout, title: String) = col.addView(Ui.heading(this, title, 17f), Ui.lp(this, 20))

    private fun shelfRow(col: LinearLayout, shelf: StoreShelves.Shelf, open: () -> Unit) {
        col.addView(Ui.card(this).apply {
            // The subshelf count is added only when it is above zero. For example, 12 apps and 3
            // subshelves read as "12 apps · 3 subshelves", while 12 apps and 0 subshelves read as
            // "12 apps".
            val subs = if (shelf.subShelves > 0) " · ${shelf.subShelves} מדפי משנה" else ""
            addView(row(R.drawable.ic_grid, shelf.name, "${shelf.apps} אפליקציות$subs"))
            setOnClickListener { open() }
        }, Ui.lp(this, 8))
    }

    private fun row(icon: Int, title: String, caption: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // The row is right-to-left, so the icon tile sits on the right, matching the Hebrew
        // captions.
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        addView(Ui.iconTile(this@StoreActivity, icon))
        addView(LinearLayout(this@StoreActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@StoreActivity, 12) }
            addView(Ui.heading(this@StoreActivity, title, 15.5f))
            addView(Ui.body(this@StoreActivity, caption, sizeSp = 12.5f))
        })
    }

    /** One app with its one button: open when installed, else install through Play. */
    private fun appRow(col: LinearLayout, app: CatalogApp) {
        // Having a launch intent is the installed test. An installed app with no launcher entry is
        // therefore offered for install.
        val launch = packageManager.getLaunchIntentForPackage(app.packageName)
        val installed = launch != null
        // The elvis operator binds before setPackage, so only the Play details intent is pinned to
        // Play. A launch intent is used exactly as returned.
        val intent = launch ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
            .setPackage(PLAY_PACKAGE)
        col.addView(Ui.card(this).apply {
            addView(row(R.drawable.ic_store, app.name, StoreShelves.caption(app)))
            val button = Ui.button(this@StoreActivity, if (installed) "פתיחה" else "התקנה", R.drawable.ic_download, outlined = installed) {}
            button.setOnClickListener(StoreActivityClickListener(intent, button, installed, this@StoreActivity, app))
            addView(button, Ui.lp(this@StoreActivity, 10))
        }, Ui.lp(this, 8))
    }

    private fun renewalNotice(col: LinearLayout, policy: Policy, now: Long) {
        val sub = policy.subscription ?: return
        // The check runs only after the last notice has expired, so the shown time is recorded
        // once per showing. ConfigStore keeps that time across visits for
        // RenewalNotice.shouldShow.
        if (now >= noticeUntil && RenewalNotice.shouldShow(now, sub.expiresAt, ConfigStore.renewalNoticeShownAt(this))) {
            ConfigStore.markRenewalNoticeShown(this, now)
            noticeUntil = now + RenewalNotice.SHOW_FOR_MS
        }
        // For example, a notice that starts at time t is drawn again by every render before t plus
        // SHOW_FOR_MS, and each of those renders reposts the redraw for the time that remains.
        if (now >= noticeUntil) return
        val plan = StoreMembership.planName(policy.tier, policy.profile)
        col.addView(Ui.card(this).apply {
            addView(Ui.heading(this@StoreActivity, RenewalNotice.title(now, sub.expiresAt), 17f))
            addView(Ui.body(this@StoreActivity, RenewalNotice.message(now, sub.expiresAt, plan)), Ui.lp(this@StoreActivity, 6))
            addView(Ui.button(this@StoreActivity, RenewalNotice.renewLabel(sub.renewPrice), R.drawable.ic_refresh) {
                startActivity(SubscriptionCheckoutActivity.renewIntent(this@StoreActivity))
            }, Ui.lp(this@StoreActivity, 10))
        }, Ui.lp(this, 12))
        // The screen redraws when the notice expires, so the notice goes away without the user
        // doing anything.
        handler.postDelayed(rerender, noticeUntil - now)
    }

    private fun renderMembers(col: LinearLayout, policy: Policy) {
        val apps = policy.catalog.size
        // Games are counted by the trimmed category name, so extra spaces in a catalog entry's
        // category don't stop it from counting.
        val games = policy.catalog.count { it.category.trim() == StoreShelves.GAMES_CATEGORY }
        section(col, StoreMembership.planName(policy.tier, policy.profile))
        col.addView(Ui.body(this, StoreMembership.highlights(apps, games).joinToString(" · ")), Ui.lp(this, 6))
        // A premium tier gets the browser button, a non-premium tier with an offer gets the
        // upgrade button, and any other case gets neither.
        when {
            StoreMembership.isPremium(policy.tier) -> col.addView(Ui.button(this, "פתיחת דפדפן כרום הכשר", R.drawable.ic_link) {
                packageManager.getLaunchIntentForPackage(StoreMembership.CHROME_PACKAGE)?.let { startActivity(it) }
            }, Ui.lp(this, 12))
            policy.premiumOffer != null -> col.addView(Ui.button(this, "שדרוג לפרימיום ב-${policy.premiumOffer.price} ₪", R.drawable.ic_arrow_right) {
                startActivity(SubscriptionCheckoutActivity.upgradeIntent(this))
            }, Ui.lp(this, 12))
        }
        // The renew button is shown on any tier whenever a subscription is present.
        policy.subscription?.let { sub ->
            col.addView(Ui.button(this, RenewalNotice.renewLabel(sub.renewPrice), R.drawable.ic_refresh, outlined = true) {
                startActivity(SubscriptionCheckoutActivity.renewIntent(this))
            }, Ui.lp(this, 10))
        }
        section(col, "מה כלול במנוי")
        StoreMembership.included(apps, games).forEach { col.addView(Ui.card(this).apply { addView(row(it.icon, it.title, it.detail)) }, Ui.lp(this, 8)) }
        section(col, "בפיתוח")
        StoreMembership.inDevelopment().forEach { col.addView(Ui.card(this).apply { addView(row(it.icon, it.title, it.detail)) }, Ui.lp(this, 8)) }
    }

    companion object {
        /**
         * This is the package the guard lets through only inside an armed store launch.
         */
        private const val PLAY_PACKAGE = "com.android.vending"

        /**
         * An app's button: an installed app opens; another is installed through Play, with the
         * store launch armed for it so the guard lets Play show its page.
         */
        fun handleClick(intent: Intent, textView: TextView, installed: Boolean, activity: StoreActivity, app: CatalogApp, v: View) {
            // The launch is armed before startActivity, so the guard finds it active when Play's
            // first window arrives. Without it, guardPlay would send the user home.
            if (!installed) ConfigStore.markStoreLaunch(activity, app.packageName, app.name, app.playTitles)
            try {
                activity.startActivity(intent)
                if (!installed) textView.text = "נפתח ב-Play"
            } catch (_: ActivityNotFoundException) {
                // The launch is disarmed again when the intent can't be started, so no armed
                // launch is left behind.
                if (!installed) ConfigStore.clearStoreLaunch(activity)
                Toast.makeText(activity, "לא ניתן לפתוח את Play במכשיר הזה.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
