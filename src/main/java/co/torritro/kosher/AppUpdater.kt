package co.torritro.kosher

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Asks the config server which app version is the latest. */
object AppUpdater {

    /** A released build: version code and name, the APK's md5 and its size in bytes. */
    data class Version(val code: Int, val name: String, val md5: String, val size: Long)

    /** The latest version the server advertises, or null when it can't be read. Blocking. */
    fun check(): Version? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://config-server.example/api/app-version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000; requestMethod = "GET"
            }
            if (conn.responseCode != 200) return null
            val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A reply without a version code advertises nothing.
            Version(o.optInt("code"), o.optString("name"), o.optString("md5"), o.optLong("size"))
                .takeIf { it.code > 0 }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
