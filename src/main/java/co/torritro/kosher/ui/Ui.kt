/*
 * Gives every screen one look without layout files. A screen starts with screen(), which returns
 * the scroll root to show and the column to fill. The other builders return views for that column:
 * headings, body text, buttons, icon tiles, cards, pills, text fields and gaps. All sizes go
 * through dp() and all colors through colorOf(), so callers pass dp and color resource ids, never
 * pixels or color ints. Most builders set no layout params, so the caller adds them with lp();
 * iconTile and gap set their own.
 */
package co.torritro.kosher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.torritro.kosher.R

/**
 * The app's view helpers: every screen is built from code with these, in the ds_ palette and
 * right to left, so no layout files are needed.
 */
object Ui {

    /**
     * applyDimension scales by the screen density and toInt truncates instead of rounding: at
     * density 2.625, 10 dp is 26.25 px, which becomes 26.
     */
    fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * Takes a color resource id, so every color, iconTint and tileColor parameter below is a
     * resource id, not a color value.
     */
    private fun colorOf(ctx: Context, res: Int) = ContextCompat.getColor(ctx, res)

    /** Full width, wrapped height, [top] dp above. */
    fun lp(ctx: Context, top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(ctx, top) }

    /**
     * A scrolling screen: the root to pass to setContentView, and the column to fill. The
     * column fills the viewport, so a centred column sits in the middle of the screen.
     */
    fun screen(ctx: Context, padded: Boolean = true): Pair<ScrollView, LinearLayout> {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Right-to-left direction mirrors start and end for the column's children, so the
            // first child added sits on the right.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // 20 dp of padding on every side, or 12 dp when padded is false.
            val p = dp(ctx, if (padded) 20 else 12)
            setPadding(p, p, p, p)
        }
        val root = ScrollView(ctx).apply {
            // Without fillViewport, a ScrollView lets a short column shrink to its content despite
            // the MATCH_PARENT height, and centred content would then sit at the top.
            isFillViewport = true
            setBackgroundColor(colorOf(ctx, R.color.ds_bg))
            addView(col, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return root to col
    }

    fun heading(ctx: Context, text: String, sizeSp: Float = 20f): TextView = TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(colorOf(ctx, R.color.ds_text))
        // Passing the current typeface keeps its family and only adds bold.
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        // A fixed RTL text direction lays out a line right to left even when it begins with a
        // Latin word.
        textDirection = View.TEXT_DIRECTION_RTL
    }

    fun body(ctx: Context, text: String, color: Int = R.color.ds_muted, sizeSp: Float = 15f): TextView = TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(colorOf(ctx, color))
        textDirection = View.TEXT_DIRECTION_RTL
        // No extra spacing; each line is 1.15 times its normal height.
        setLineSpacing(0f, 1.15f)
    }

    /** A full-width button; [outlined] is the lighter, secondary look. */
    fun button(ctx: Context, text: String, icon: Int?, outlined: Boolean = false, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            this.text = text
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // The foreground color is used for both the text and the icon tint, so the icon always
            // matches the label: primary on the outlined look, on_primary on the filled one.
            val fg = colorOf(ctx, if (outlined) R.color.ds_primary else R.color.ds_on_primary)
            setTextColor(fg)
            setBackgroundResource(if (outlined) R.drawable.btn_secondary else R.drawable.btn_primary)
            minHeight = dp(ctx, 50)
            setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
            if (icon != null) {
                // The icon goes on the start side, which is the right when the button sits in the
                // right-to-left column.
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                compoundDrawablePadding = dp(ctx, 10)
                compoundDrawableTintList = ColorStateList.valueOf(fg)
            }
            // The View argument is dropped; the caller's lambda takes none.
            setOnClickListener { onClick() }
        }

    /** A square tile holding a tinted icon. */
    fun iconTile(ctx: Context, icon: Int, iconTint: Int = R.color.ds_primary, tileColor: Int = R.color.ds_surface_alt): ImageView =
        ImageView(ctx).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(colorOf(ctx, iconTint))
            // Each tile gets its own drawable with 12 dp corners, so tinting one tile does not
            // change another.
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 12).toFloat()
                setColor(colorOf(ctx, tileColor))
            }
            val p = dp(ctx, 10)
            setPadding(p, p, p, p)
            // A fixed 44 dp square with 10 dp padding on each side leaves 24 dp for the icon.
            // These are LinearLayout params, so the tile belongs in a LinearLayout.
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44))
        }

    /**
     * A vertical container on card_bg with 16 dp padding; the caller adds the card's rows.
     */
    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.card_bg)
        val p = dp(ctx, 16)
        setPadding(p, p, p, p)
    }

    /** A small rounded label in [color]. */
    fun pill(ctx: Context, text: String, color: Int): TextView = TextView(ctx).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(colorOf(ctx, color))
        // The text color is the given resource, while the background comes from pill_bg.
        setBackgroundResource(R.drawable.pill_bg)
        setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
    }

    /** A text field; [inputType] is one of android.text.InputType's values. */
    fun input(ctx: Context, hint: String, inputType: Int): EditText = EditText(ctx).apply {
        this.hint = hint
        this.inputType = inputType
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(colorOf(ctx, R.color.ds_text))
        setHintTextColor(colorOf(ctx, R.color.ds_muted))
        setBackgroundResource(R.drawable.input_bg)
        val p = dp(ctx, 14)
        setPadding(p, p, p, p)
    }

    fun gap(ctx: Context, height: Int): View = View(ctx).apply {
        // An empty spacer of the given height in dp. Its LinearLayout params make it fit only a
        // LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, height))
    }
}
