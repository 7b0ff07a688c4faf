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

/** An IPv4 packet from [src]:[sport] to [dst]:[dport]: UDP around [payload], or the given TCP header. */
fun ipv4(proto: Int, src: String, dst: String, sport: Int, dport: Int, payload: ByteArray, tcp: ByteArray? = null): ByteArray {
    val l4 = tcp ?: ByteArray(8 + payload.size).also {
        it[0] = (sport ushr 8).toByte(); it[1] = sport.toByte(); it[2] = (dport ushr 8).toByte(); it[3] = dport.toByte()
        it[4] = (it.size ushr 8).toByte(); it[5] = it.size.toByte()
        payload.copyInto(it, 8)
    }
    val out = ByteArray(20 + l4.size)
    out[0] = 0x45; out[2] = (out.size ushr 8).toByte(); out[3] = out.size.toByte(); out[8] = 64; out[9] = proto.toByte()
    src.split('.').forEachIndexed { i, b -> out[12 + i] = b.toInt().toByte() }
    dst.split('.').forEachIndexed { i, b -> out[16 + i] = b.toInt().toByte() }
    l4.copyInto(out, 20)
    return out
}

/** Installs [pkg] with a launcher activity, labelled [label]. */
fun installApp(pkg: String, label: String) {
    val pm = org.robolectric.RuntimeEnvironment.getApplication().packageManager
    val ai = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    org.robolectric.Shadows.shadowOf(pm).installPackage(android.content.pm.PackageInfo().apply { packageName = pkg; applicationInfo = ai })
    val cn = android.content.ComponentName(pkg, "$pkg.Main")
    org.robolectric.Shadows.shadowOf(pm).addActivityIfNotPresent(cn)
    org.robolectric.Shadows.shadowOf(pm).addIntentFilterForActivity(cn,
        android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
}

/** Taps [text] as a finger would: the nearest clickable view holding it takes the click. */
fun Activity.tap(text: String) {
    var v: View = viewWithText(text)
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}
