package co.torritro.kosher

import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Tells the lab which apps are installed, so it can see what the child has and asks for. */
object AppInventory {
    private const val PREFS = "torritro_kosher_inventory"
    // The package list last accepted by the server, newline-joined.
    private const val K_REPORTED = "reported_packages"

    /** The installed packages that have a launcher entry, sorted. */
    fun installedPackages(ctx: Context): List<String> =
        ctx.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }.distinct().sorted()

    /**
     * Sends the installed packages when they differ from the last report the server accepted.
     * Blocking; returns true when a report was sent and accepted. A failed report is tried again
     * on the next sync.
     */
    fun reportIfChanged(ctx: Context, policy: Policy): Boolean {
        val tok = ConfigStore.token(ctx) ?: return false
        val id = policy.deviceId.ifEmpty { ConfigStore.deviceId(ctx) ?: return false }
        val pkgs = installedPackages(ctx)
        val joined = pkgs.joinToString("\n")
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(K_REPORTED, null) == joined) return false
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://config-server.example/api/device-inventory").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().put("deviceId", id).put("token", tok).put("packages", JSONArray(pkgs))
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            (conn.responseCode == 200).also { ok -> if (ok) prefs.edit().putString(K_REPORTED, joined).apply() }
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }
}
