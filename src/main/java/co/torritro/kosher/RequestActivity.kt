package co.torritro.kosher

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.torritro.kosher.ui.Ui

import kotlin.concurrent.thread

/**
 * The "Request app" screen. Lists the installed apps the policy blocks, each with
 * a "Request" button, and offers a free-text request for an app that isn't installed.
 * Requests are sent through ConfigStore.requestApp.
 */
class RequestActivity : AppCompatActivity() {

    // Keys already requested: the package name, or "name:<name>" for free-text requests.
    // Seeded from the persisted set so it survives a restart. A requested app shows a
    // "Request sent" pill instead of its button.
    private val requested = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeded before the first render so already-requested apps show the pill straight away.
        requested.addAll(ConfigStore.requestedApps(this))
        // With no prefill extra the name field starts empty.
        render(intent.getStringExtra(EXTRA_PREFILL) ?: "")
    }

    // The app's own package is never listed as requestable.
    private fun essential(pkg: String) = pkg == packageName

    private fun render(prefill: String) {
        val policy = ConfigStore.cachedPolicy(this)
        val (root, col) = Ui.screen(this)

        // Header: icon tile + friendly title.
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            addView(Ui.iconTile(this@RequestActivity, R.drawable.ic_link))
            addView(Ui.heading(this@RequestActivity, "בקשת פתיחת אפליקציה", 22f).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@RequestActivity, 12) }
            })
        })

        // Explainer: why the app won't open and what happens on request.
        col.addView(
            Ui.body(
                this,
                "אפליקציה שאינה בחנות הכשרה אינה נפתחת במכשיר. שלח בקשה, ו-Torritro יבדוק ויוסיף אותה לחנות או ידחה.",
                sizeSp = 13.5f
            ),
            Ui.lp(this, 12)
        )

        // The lambda keeps this app's own package out of the blocked list.
        val blocked = AppPolicy.blockedInstalledApps(this, policy) { essential(it) }

        col.addView(Ui.heading(this, "אפליקציות מותקנות שחסומות", 16f), Ui.lp(this, 20))
        if (blocked.isEmpty()) {
            col.addView(Ui.card(this).apply { addView(Ui.body(this@RequestActivity, "אין במכשיר אפליקציות חסומות.")) }, Ui.lp(this, 10))
        } else blocked.forEach { (pkg, name) ->
            col.addView(Ui.card(this).apply {
                addView(LinearLayout(this@RequestActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    addView(Ui.iconTile(this@RequestActivity, R.drawable.ic_lock, iconTint = R.color.ds_muted))
                    addView(LinearLayout(this@RequestActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = Ui.dp(this@RequestActivity, 14) }
                        addView(Ui.heading(this@RequestActivity, name, 15.5f))
                        addView(Ui.body(this@RequestActivity, pkg, sizeSp = 12f).apply { setPadding(0, Ui.dp(this@RequestActivity, 2), 0, 0) })
                    })
                })
                // Only package keys can match here; free-text keys carry the "name:" prefix, so
                // they never hide an installed app's button.
                if (pkg in requested) {
                    addView(Ui.pill(this@RequestActivity, "הבקשה נשלחה", R.color.ds_success).apply { layoutParams = Ui.lp(this@RequestActivity, 12) })
                } else {
                    addView(Ui.button(this@RequestActivity, "בקש פתיחה", R.drawable.ic_arrow_right, outlined = false) {
                        // Requests for installed apps never carry a note.
                        send(pkg, name, note = "")
                    }, Ui.lp(this@RequestActivity, 12))
                }
            }, Ui.lp(this, 10))
        }

        col.addView(Ui.heading(this, "אפליקציה שאינה מותקנת", 16f), Ui.lp(this, 24))
        val nameField = Ui.input(this, "שם האפליקציה", InputType.TYPE_CLASS_TEXT).apply { setText(prefill); setSingleLine(true) }
        val noteField = Ui.input(this, "למה היא נחוצה (לא חובה)", InputType.TYPE_CLASS_TEXT).apply { setSingleLine(true) }
        col.addView(nameField, Ui.lp(this, 10))
        col.addView(noteField, Ui.lp(this, 10))
        col.addView(Ui.button(this, "שליחת בקשה", R.drawable.ic_arrow_right) {
            // Trimmed, so a name of only spaces counts as empty and sends nothing.
            val n = nameField.text.toString().trim()
            if (n.isEmpty()) Toast.makeText(this, "הזן שם אפליקציה", Toast.LENGTH_SHORT).show()
            else send(null, n, noteField.text.toString().trim())
        }, Ui.lp(this, 12))
        col.addView(Ui.gap(this, 24))

        // Each render builds a new view tree and replaces the whole content view, so earlier field
        // text is discarded.
        setContentView(root)
    }

    private fun send(pkg: String?, name: String, note: String) {
        Toast.makeText(this, "שולח בקשה", Toast.LENGTH_SHORT).show()
        // The request runs off the main thread, and every view and toast change after it is posted
        // back through runOnUiThread.
        thread {
            val ok = ConfigStore.requestApp(this, pkg, name, note)
            runOnUiThread {
                if (ok) {
                    // Mark this app as requested so its button becomes a
                    // "Request sent" pill. Free-text requests are keyed by name.
                    val id = pkg ?: "name:$name"
                    // Recorded only after the request succeeds. A failed request leaves the button
                    // in place so it can be retried.
                    requested.add(id)
                    // Persisted so that onCreate can seed the set again after a restart.
                    ConfigStore.markRequested(this, id)
                    Toast.makeText(this, "הבקשה נשלחה ל-Torritro. תקבל מענה בהקדם.", Toast.LENGTH_LONG).show()
                    // Passing an empty prefill clears both text fields after a successful
                    // free-text request.
                    render("") // re-render so the just-requested button is replaced immediately
                } else Toast.makeText(this, "שליחת הבקשה נכשלה. בדוק חיבור לאינטרנט ונסה שוב.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Intent extra key for the text placed in the name field when the screen opens.
     */
    companion object { const val EXTRA_PREFILL = "prefill" }
}
