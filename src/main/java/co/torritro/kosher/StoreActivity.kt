package co.torritro.kosher

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class StoreActivity : AppCompatActivity() {
    companion object {
        fun handleClick(intent: Intent, textView: TextView, flag: Boolean, activity: StoreActivity, app: CatalogApp, v: View) {}
    }
}
