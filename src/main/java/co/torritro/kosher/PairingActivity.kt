/*
 * Runs the device's first-run flow and its protections page. onCreate draws the pairing form only
 * for an unpaired device opened without EXTRA_SETUP, and onResume draws every other case,
 * redrawing the setup page on each return. Pairing calls ConfigStore.pair on a worker thread and
 * hands the result back to the main thread, which switches to setup. The setup page reads the
 * filter, anti-uninstall and guard state when it is drawn, and sends the user to
 * ComplianceActivity or the accessibility settings to turn each one on.
 */
package co.torritro.kosher

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.torritro.kosher.ui.Ui
import co.torritro.kosher.vpn.VpnControl
import kotlin.concurrent.thread

/**
 * The app's front door. An unpaired device is paired with the lab (phone + pair code);
 * a paired one, or one sent here with [EXTRA_SETUP], sees its protections and how to turn
 * each on.
 */
class PairingActivity : AppCompatActivity() {

    /**
     * Set while a pairing request is in flight. It is only read and written on the main thread:
     * before the worker starts, and inside runOnUiThread.
     */
    private var pairing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The pairing form is drawn once, here. onResume leaves it alone while the device is
        // unpaired, so text typed into it survives a return to the screen.
        if (!ConfigStore.isPaired(this) && !intent.getBooleanExtra(EXTRA_SETUP, false)) renderPair()
    }

    // The protections change while the user is away turning them on, so setup is drawn afresh.
    override fun onResume() {
        super.onResume()
        if (ConfigStore.isPaired(this) || intent.getBooleanExtra(EXTRA_SETUP, false)) renderSetup()
    }

    private fun header(col: LinearLayout, title: String, text: String) {
        col.addView(ImageView(this).apply {
            setImageResource(R.drawable.ds_logo)
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@PairingActivity, 80), Ui.dp(this@PairingActivity, 80)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        })
        col.addView(Ui.heading(this, title, 24f).apply { gravity = Gravity.CENTER }, Ui.lp(this, 14))
        col.addView(Ui.body(this, text).apply { gravity = Gravity.CENTER }, Ui.lp(this, 6))
    }

    private fun renderPair() {
        val (root, col) = Ui.screen(this)
        header(col, "חיבור המכשיר", "הזינו את מספר הטלפון ואת קוד החיבור שקיבלתם ממעבדת Torritro.")
        val phone = Ui.input(this, "מספר טלפון", InputType.TYPE_CLASS_PHONE).apply { setSingleLine(true) }
        val code = Ui.input(this, "קוד חיבור", InputType.TYPE_CLASS_NUMBER).apply { setSingleLine(true) }
        col.addView(phone, Ui.lp(this, 24))
        col.addView(code, Ui.lp(this, 10))
        col.addView(Ui.button(this, "חיבור", R.drawable.ic_link) {
            // Both fields are trimmed. If either one is empty, the user gets a toast and no
            // request is sent.
            val p = phone.text.toString().trim()
            val c = code.text.toString().trim()
            if (p.isEmpty() || c.isEmpty()) Toast.makeText(this, "הזינו מספר טלפון וקוד חיבור", Toast.LENGTH_SHORT).show()
            else pair(p, c)
        }, Ui.lp(this, 16))
        setContentView(root)
    }

    private fun pair(phone: String, code: String) {
        // One request at a time; a second tap while waiting sends nothing.
        if (pairing) return
        pairing = true
        Toast.makeText(this, "מתחבר למעבדה", Toast.LENGTH_SHORT).show()
        thread {
            // This is a blocking network call, which is why it runs on the worker thread. A null
            // result means no policy came back.
            val policy = ConfigStore.pair(this, phone, code)
            runOnUiThread {
                // The flag is cleared before the outcome is shown, so a failed attempt can be
                // retried at once.
                pairing = false
                // pair() may store credentials and still fail its first sync; setup shows either way.
                if (policy != null || ConfigStore.isPaired(this)) {
                    Toast.makeText(this, "המכשיר חובר בהצלחה", Toast.LENGTH_SHORT).show()
                    renderSetup()
                } else {
                    Toast.makeText(this, "החיבור נכשל. בדקו את המספר והקוד, ואת החיבור לאינטרנט.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun renderSetup() {
        val (root, col) = Ui.screen(this)
        header(col, "הגנות המכשיר", "כל שלוש ההגנות צריכות להיות פעילות כדי שהמכשיר יישאר כשר.")
        protection(col, R.drawable.ic_shield_check, "סינון כשר", "מסנן את הגלישה ואת התוכן במכשיר.",
            VpnControl.isRunning(), "הפעלת הסינון") { compliance(ComplianceActivity.MODE_FILTER) }
        protection(col, R.drawable.ic_lock, "מניעת הסרה", "מונעת את הסרת האפליקציה מהמכשיר.",
            ComplianceActivity.isAdminActive(this), "הפעלת מניעת הסרה") { compliance(ComplianceActivity.MODE_ADMIN) }
        // A guard that GuardState reports as stalled gets the turn-off-and-on-again hint instead
        // of the hint to enable it.
        val guardText = if (GuardState.isStalled(this)) "השומר מופעל בהגדרות אך אינו פועל. כבו והפעילו אותו מחדש."
        else "בהגדרות הנגישות, הפעילו את \"${getString(R.string.guard_name)}\"."
        protection(col, R.drawable.ic_accessibility, "השומר", guardText,
            GuardState.isWorking(this), "פתיחת הגדרות הנגישות") {
            // The guard is an accessibility service, so its button opens the system accessibility
            // settings instead of the compliance screen.
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        // This button is outlined, unlike the protection buttons, and it is shown whatever state
        // the protections are in.
        col.addView(Ui.button(this, "לחנות הכשרה", R.drawable.ic_store, outlined = true) {
            startActivity(Intent(this, StoreActivity::class.java))
        }, Ui.lp(this, 20))
        setContentView(root)
    }

    /** One protection: its state, and while it is off, the button that turns it on. */
    private fun protection(col: LinearLayout, icon: Int, title: String, text: String, on: Boolean, action: String, turnOn: () -> Unit) {
        // Each card has a header row with an icon tile and a status pill, both coloured success
        // when the protection is on and danger when it is off.
        col.addView(Ui.card(this).apply {
            addView(LinearLayout(this@PairingActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // The row is forced right-to-left, so the icon, title and pill line up with the
                // Hebrew text whatever the device locale is.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                addView(Ui.iconTile(this@PairingActivity, icon, if (on) R.color.ds_success else R.color.ds_danger))
                addView(Ui.heading(this@PairingActivity, title, 17f).apply {
                    // Zero width with weight 1 lets the title fill the space between the icon tile
                    // and the pill.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@PairingActivity, 12) }
                })
                addView(Ui.pill(this@PairingActivity, if (on) "פעיל" else "כבוי", if (on) R.color.ds_success else R.color.ds_danger))
            })
            addView(Ui.body(this@PairingActivity, text, sizeSp = 13.5f), Ui.lp(this@PairingActivity, 8))
            // The button is added only while the protection is off. Once onResume redraws with it
            // on, the card shows its state alone.
            if (!on) addView(Ui.button(this@PairingActivity, action, R.drawable.ic_arrow_right) { turnOn() }, Ui.lp(this@PairingActivity, 10))
        }, Ui.lp(this, 14))
    }

    /** The compliance screen already turns the filter and anti-uninstall on, and closes once they are. */
    private fun compliance(mode: String) =
        startActivity(Intent(this, ComplianceActivity::class.java).putExtra(ComplianceActivity.EXTRA_MODE, mode))

    companion object {
        /** Opens straight on the protections (the guard alert's tap). */
        const val EXTRA_SETUP = "setup"
    }
}
