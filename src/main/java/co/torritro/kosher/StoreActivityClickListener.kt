/*
 * Passes the intent, text view, installed flag, activity and app fixed at construction, plus the
 * clicked view, to StoreActivity.handleClick.
 */
package co.torritro.kosher

import android.content.Intent
import android.view.View
import android.widget.TextView

class StoreActivityClickListener(val intent: Intent, val textView: TextView, val installed: Boolean, val activity: StoreActivity, val app: CatalogApp) : View.OnClickListener {
    override fun onClick(v: View) { StoreActivity.handleClick(intent, textView, installed, activity, app, v) }
}
