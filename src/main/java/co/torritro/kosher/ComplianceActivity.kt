/*
 * Keeps the user on a blocking screen until a protection is back on. The mode extra chooses
 * between the device-admin check and the VPN filter check, and that choice drives the texts, the
 * enable action and the poll. While the screen is resumed, a main-thread runnable re-checks every
 * 1.2 s. It closes the screen once the protection is satisfied, or once the cached policy status
 * is anything but "active". Enabling the filter may first pass through the system VPN consent
 * screen, whose result returns through onActivityResult before the VPN starts.
 */
package co.torritro.kosher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.torritro.kosher.ui.Ui
import co.torritro.kosher.vpn.VpnControl

/**
 * Blocking screen shown while a protection (the filter, or anti-uninstall) is off. It closes
 * once that protection is back, or once the cached policy is no longer active.
 */
class ComplianceActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var mode = MODE_FILTER

    private val poll = object : Runnable {
        override fun run() {
            // With no cached policy the status is null, which is not "active", so the screen
            // closes. After finish the runnable returns without rescheduling itself, which ends
            // the loop.
            if (isSatisfied() || ConfigStore.cachedPolicy(this@ComplianceActivity)?.status != "active") {
                finish(); return
            }
            handler.postDelayed(this, 1_200)
        }
    }

    private fun isSatisfied(): Boolean =
        if (mode == MODE_ADMIN) isAdminActive(this) else VpnControl.isRunning()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra falls back to filter mode, and any value other than "admin"
        // also behaves as filter mode in every check below.
        mode = intent?.getStringExtra(EXTRA_MODE) ?: MODE_FILTER
        val (root, col) = Ui.screen(this, false)
        col.gravity = Gravity.CENTER

        col.addView(ImageView(this).apply {
            setImageResource(R.drawable.ds_logo)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@ComplianceActivity, 96), Ui.dp(this@ComplianceActivity, 96)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        })
        val admin = mode == MODE_ADMIN
        col.addView(Ui.heading(this, if (admin) "מניעת ההסרה כבויה" else "הסינון כבוי", 26f).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@ComplianceActivity, 16), 0, 0) })
        col.addView(Ui.body(this, if (admin) "הגנת ההסרה של גל עיניי אינה פעילה, ולכן אפשר להסיר את האפליקציה. הפעל אותה כדי להמשיך להשתמש במכשיר."
        else "הסינון הכשר של Torritro אינו פעיל. הפעל אותו כדי להמשיך להשתמש במכשיר.").apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@ComplianceActivity, 8), 0, Ui.dp(this@ComplianceActivity, 24)) })

        col.addView(Ui.button(this,
            if (admin) "הפעלת מניעת הסרה" else "הפעלת הסינון",
            R.drawable.ic_shield_check) { enable() })
        // The manual re-check only looks at the protection itself and ignores the policy status
        // that the poll also honours.
        col.addView(Ui.button(this, "בדיקה מחדש", R.drawable.ic_refresh, false) {
            if (isSatisfied()) finish()
            else Toast.makeText(this, if (admin) "מניעת ההסרה עדיין כבויה" else "הסינון עדיין כבוי", Toast.LENGTH_SHORT).show()
        }, Ui.lp(this, 10))

        setContentView(root)
    }

    private fun enable() {
        if (mode == MODE_ADMIN) {
            val cn = ComponentName(this, AdminReceiver::class.java)
            try {
                startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn)
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "מונע הסרה של אפליקציית גל עיניי מהמכשיר."))
            } catch (_: Throwable) {
                Toast.makeText(this, "לא ניתן לפתוח את מסך ההפעלה. פנה למעבדת Torritro.", Toast.LENGTH_LONG).show()
            }
            return
        }
        val consent = VpnControl.consentIntent(this)
        // A null consent intent means VPN permission is already granted, so the service starts at
        // once.
        if (consent != null) startActivityForResult(consent, REQ_VPN)
        else VpnControl.start(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If consent is denied nothing starts, and the poll keeps the screen up.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK) VpnControl.start(this)
    }

    /**
     * Removing pending callbacks first keeps repeated resumes from running two poll loops; the
     * first check runs immediately.
     */
    override fun onResume() { super.onResume(); handler.removeCallbacks(poll); handler.post(poll) }
    /**
     * Polling stops while the screen is not in the foreground and resumes with a fresh check in
     * onResume.
     */
    override fun onPause() { handler.removeCallbacks(poll); super.onPause() }

    /** Back sends the user to the home screen instead of closing this screen. */
    override fun onBackPressed() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_FILTER = "filter"
        const val MODE_ADMIN = "admin"
        /**
         * Matched in onActivityResult to recognise the VPN consent result.
         */
        private const val REQ_VPN = 73

        fun isAdminActive(ctx: Context): Boolean = runCatching {
            (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .isAdminActive(ComponentName(ctx, AdminReceiver::class.java))
        }.getOrDefault(true)   // unreadable -> don't false-block
    }
}
