/*
 * Builds and shows the store access-code dialog, which sets a first code, changes an existing one
 * or removes it, or shows a toast while the store is closed. show reads once whether a code exists
 * and, together with the Mode, decides which entry fields and buttons are added to the card. Each
 * button handler checks the entered codes locally and then verifies the current code through
 * currentOk. Only after that does it write or clear the code, dismiss the dialog, start a
 * background sync and report the new locked state through onChanged.
 */
package co.torritro.kosher.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import co.torritro.kosher.ConfigStore
import co.torritro.kosher.R
import co.torritro.kosher.StoreClosure
import co.torritro.kosher.StoreLock
import kotlin.concurrent.thread

/**
 * Sets, changes, or removes the store access code.
 */
object StoreCodeDialog {
    /**
     * MANAGE offers both changing and removing when a code exists, CHANGE hides removal, and
     * REMOVE hides the new-code fields. When no code is set, every mode behaves as first-time
     * setup.
     */
    enum class Mode { MANAGE, CHANGE, REMOVE }

    /** A store-code entry field: at most eight characters, centered, single line. */
    fun codeField(activity: AppCompatActivity, hint: String): EditText =
        Ui.input(activity, hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD).apply {
            // The length cap comes from StoreLock.MAX_LENGTH, so the field limit follows the same
            // constant as the lock itself.
            filters = arrayOf(InputFilter.LengthFilter(StoreLock.MAX_LENGTH))
            gravity = Gravity.CENTER
            // Keep the digits left to right inside the app's right-to-left layout.
            textDirection = View.TEXT_DIRECTION_LTR
            imeOptions = EditorInfo.IME_ACTION_DONE
            isSingleLine = true
        }

    /** The remaining wait, phrased for the screen: minutes from two minutes up, seconds below. */
    fun waitText(millis: Long): String {
        // Rounds up to whole seconds, so 1 ms shows as 1 second and never as 0.
        val seconds = ((millis + 999) / 1000).toInt()
        // Minutes also round up: 119,001 ms gives 120 seconds and then (120+59)/60 = 2 minutes,
        // while 119,000 ms stays as 119 seconds.
        return if (seconds >= 120) "${(seconds + 59) / 60} דקות" else "$seconds שניות"
    }

    fun show(
        activity: AppCompatActivity,
        mode: Mode = Mode.MANAGE,
        onChanged: (locked: Boolean) -> Unit,
    ) {
        // While the store is closed there is nothing to manage; say so instead of opening the dialog.
        if (StoreClosure.isClosed(ConfigStore.cachedPolicy(activity))) {
            Toast.makeText(
                activity,
                "החנות לא פעילה בשבת ובחג. אפשר לחזור בצאת השבת או החג.",
                Toast.LENGTH_LONG,
            ).show()
            // Returns before any dialog is built, so onChanged is never called in this case.
            return
        }
        // Read once, so the title, text, fields and buttons all describe the state from when the
        // dialog opened, even after a button changes the lock.
        val wasSet = StoreLock.isSet(activity)
        // Worked cases: no code gives fields only; code plus MANAGE gives both; code plus CHANGE
        // gives fields only; code plus REMOVE gives the remove button only.
        val allowChange = !wasSet || mode != Mode.REMOVE
        val allowRemove = wasSet && mode != Mode.CHANGE

        val card = Ui.card(activity)
        // The dialog is created before its buttons so their handlers can capture it and dismiss
        // it.
        val dialog: AlertDialog = AlertDialog.Builder(activity)
            .setView(card)
            .create()

        // ── Title ─────────────────────────────────────────────────────────────
        card.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // RTL row: the icon sits at the right edge, the title fills the rest.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                addView(Ui.iconTile(activity, R.drawable.ic_lock))
                addView(
                    Ui.heading(
                        activity,
                        when {
                            !wasSet -> "קוד גישה לחנות"
                            mode == Mode.CHANGE -> "שינוי קוד החנות"
                            mode == Mode.REMOVE -> "ביטול קוד החנות"
                            else -> "קוד גישה לחנות"
                        },
                        sizeSp = 18f,
                    ).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ).apply { marginStart = Ui.dp(activity, 12) }
                    },
                )
            }
        )

        // ── Explanation ───────────────────────────────────────────────────────
        card.addView(
            Ui.body(
                activity,
                when {
                    !wasSet ->
                        "קוד בן 4 עד 8 ספרות. מי שאינו יודע את הקוד לא יוכל לפתוח את " +
                            "החנות ולהתקין אפליקציות. קוד שנשכח נפתח על ידי מעבדת Contoso."
                    mode == Mode.CHANGE ->
                        "הזינו את הקוד הנוכחי, ואחריו את הקוד החדש פעמיים."
                    mode == Mode.REMOVE ->
                        "הזינו את הקוד הנוכחי כדי לבטל אותו. אחרי הביטול החנות תיפתח ללא קוד."
                    else ->
                        "לחנות מוגדר קוד גישה. כדי להחליף או לבטל אותו, הזינו קודם את הקוד הנוכחי."
                },
            ),
            Ui.lp(activity, top = 14),
        )

        // The current-code field exists only when a code is set; its null value is what lets
        // currentOk pass during first-time setup.
        val current = if (wasSet) codeField(activity, "הקוד הנוכחי").also {
            card.addView(it, Ui.lp(activity, top = 14))
        } else null

        // fresh and repeat are created under the same condition, so they are either both present
        // or both null.
        val fresh = if (allowChange) codeField(
            activity,
            hint = if (!wasSet) "קוד" else "קוד חדש",
        ).also { card.addView(it, Ui.lp(activity, top = if (!wasSet) 14 else 10)) } else null

        val repeat = if (allowChange) codeField(
            activity,
            hint = if (!wasSet) "הקוד שוב" else "הקוד החדש שוב",
        ).also { card.addView(it, Ui.lp(activity, top = 10)) } else null

        // Errors are shown in the palette's danger color.
        val notice = Ui.body(activity, "", color = R.color.ds_danger, sizeSp = 13.5f).apply {
            // Kept hidden until say first runs, so it takes no space in the layout.
            visibility = View.GONE
        }
        card.addView(notice, Ui.lp(activity, top = 10))

        // Each call replaces the previous message rather than adding to it.
        fun say(text: String) { notice.text = text; notice.visibility = View.VISIBLE }

        // Verifies the current code. True if there was none to verify or it was right.
        fun currentOk(): Boolean {
            val field = current ?: return true
            // Trimmed, so leading or trailing spaces do not make a right code fail.
            return when (val r = StoreLock.attempt(activity, field.text.toString().trim())) {
                is StoreLock.Attempt.Opened -> true
                is StoreLock.Attempt.Wrong -> {
                    // The wrong entry is cleared so the user starts the next try from empty.
                    field.setText("")
                    say(
                        "הקוד הנוכחי שגוי. נותרו ${r.triesBeforeWait} ניסיונות " +
                            "לפני המתנה.",
                    )
                    false
                }
                is StoreLock.Attempt.Wait -> {
                    field.setText("")
                    say("יותר מדי ניסיונות שגויים. אפשר לנסות שוב בעוד ${waitText(r.millis)}.")
                    false
                }
            }
        }

        // Pushes the change to the server off the main thread; any failure is ignored.
        fun tellServer(): Thread = thread {
            // Started and not joined, so the dialog closes and onChanged runs without waiting for
            // the sync.
            runCatching { ConfigStore.sync(activity) }
        }

        // ── Primary action ────────────────────────────────────────────────────
        if (fresh != null && repeat != null) {
            // Added only when both new-code fields exist, which is exactly the allowChange case.
            card.addView(
                Ui.button(
                    activity,
                    if (wasSet) "שינוי הקוד" else "הפעלת הקוד",
                    icon = R.drawable.ic_check,
                ) {
                    val newCode = fresh.text.toString().trim()
                    val again = repeat.text.toString().trim()
                    // The new code is checked for format and match first, so a typo there never
                    // uses up an attempt at the current code.
                    when {
                        !StoreLock.isValidCode(newCode) ->
                            say("הקוד צריך להיות 4 עד 8 ספרות.")
                        newCode != again ->
                            say("שני הקודים אינם זהים.")
                        // currentOk has already shown its own message, so this branch does nothing
                        // more.
                        !currentOk() -> Unit
                        else -> {
                            // Writes the code before dismissing and syncing, so the background
                            // sync runs after the new code is stored.
                            StoreLock.set(activity, newCode)
                            dialog.dismiss()
                            Toast.makeText(
                                activity,
                                if (wasSet) "קוד הגישה שונה." else "קוד הגישה הופעל. החנות תבקש אותו בכניסה.",
                                Toast.LENGTH_LONG,
                            ).show()
                            // The returned Thread is discarded; any failure inside it is lost.
                            tellServer()
                            // True is reported both for a first code and for a changed one.
                            onChanged(true)
                        }
                    }
                },
                Ui.lp(activity, top = 14),
            )
        }

        // ── Secondary: remove the lock ────────────────────────────────────────
        if (allowRemove) {
            // With REMOVE this is the only action, so it is drawn outlined to stand out; under
            // MANAGE it sits below the primary button.
            card.addView(
                Ui.button(
                    activity,
                    "ביטול קוד הגישה",
                    icon = R.drawable.ic_close,
                    outlined = mode == Mode.REMOVE,
                ) {
                    // In this flow the current-code field always exists, so the code is really
                    // checked; a wrong code or a wait leaves the lock and the dialog unchanged.
                    if (currentOk()) {
                        StoreLock.clear(activity)
                        dialog.dismiss()
                        Toast.makeText(
                            activity,
                            "קוד הגישה בוטל. החנות פתוחה ללא קוד.",
                            Toast.LENGTH_LONG,
                        ).show()
                        tellServer()
                        onChanged(false)
                    }
                },
                Ui.lp(activity, top = 10),
            )
        }

        // ── Close ─────────────────────────────────────────────────────────────
        card.addView(
            Ui.button(activity, "סגירה", icon = null, outlined = false) { dialog.dismiss() },
            Ui.lp(activity, top = 10),
        )

        // Clears the dialog window's own background so that only the card's look shows around the
        // content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
