/*
 * Shows a full-screen access-denied notice: a logo, a heading, one line of text and a single
 * button. The layout is built in code with the Ui helpers and set as the content view. The button
 * and the back key both call goHome, which opens the launcher and closes this activity.
 */
package co.torritro.kosher

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import co.torritro.kosher.ui.Ui

/**
 * The access-denied screen.  Terminal: back and the button both go to the
 * launcher.
 */
class UnauthorizedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (root, col) = Ui.screen(this, padded = false)
        col.gravity = Gravity.CENTER

        col.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.ds_logo)
                // The logo is a fixed 110 dp square, centered horizontally in the column.
                layoutParams = LinearLayout.LayoutParams(Ui.dp(this@UnauthorizedActivity, 110), Ui.dp(this@UnauthorizedActivity, 110)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
            },
        )

        col.addView(
            Ui.heading(this, "גישה לא מורשית", sizeSp = 26f).apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(this@UnauthorizedActivity, 18), 0, 0)
            },
        )
        col.addView(
            Ui.body(this, "המסך הזה נעול על ידי מדיניות הכשרות של Nortiva.").apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(this@UnauthorizedActivity, 8), 0, Ui.dp(this@UnauthorizedActivity, 26))
            },
        )
        col.addView(
            Ui.button(this, "חזור", R.drawable.ic_arrow_right) { goHome() },
        )
        setContentView(root)
    }

    /**
     * Back goes through goHome instead of returning to the previous activity.
     */
    override fun onBackPressed() = goHome()

    private fun goHome() {
        // ACTION_MAIN with CATEGORY_HOME opens the launcher; finish then takes this screen off the
        // back stack.
        startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }
}
