package co.torritro.kosher

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every TextView under [v], depth first. */
fun textViews(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.texts(): List<String> = textViews(window.decorView).map { it.text.toString() }

/** The view showing exactly [text]. */
fun Activity.viewWithText(text: String): TextView =
    textViews(window.decorView).firstOrNull { it.text.toString() == text } ?: error("no view '$text' in ${texts()}")

/** Runs the main looper until [cond] holds: background work posts its results there. */
fun waitUntil(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
