package co.torritro.kosher.media

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Provisions the on-device NSFW model and the optional modesty model.
 *
 * The NSFW model is preferably copied from the asset `nsfw.tflite` bundled in the
 * APK; when that fails it is downloaded from the filtering host instead.
 */
object ModelStore {

    /**
     * Download paths are appended to the fixed filtering host in download().
     */
    private const val URL_PATH = "/model/nsfw.tflite"
    private const val ASSET = "nsfw.tflite"
    private const val LOCAL = "nsfw.tflite"
    private const val MODESTY_URL_PATH = "/model/modesty.tflite"
    private const val MODESTY_LOCAL = "modesty.tflite"
    private const val PREFS = "torritro_kosher_models"
    private const val K_MODESTY_ID = "modesty_model_id"

    fun localFile(ctx: Context): File = File(ctx.filesDir, LOCAL)

    /** Location of the local model, rebuilt from the bundled asset or downloaded when
     *  the cached copy is missing, not a model, or of the wrong length. Null means no
     *  usable model is available. */
    fun ensureModel(ctx: Context): File? {
        val local = localFile(ctx)

        // When the build bundled a real model, its size is the reference - a local
        // copy of any other length is not the one being shipped and is replaced
        // rather than trusted.
        val assetLength = try {
            // openFd throws for a missing or compressed asset. The -1 then means there is no
            // reference length, so any local file with the TFLite marker is kept.
            ctx.assets.openFd(ASSET).use { it.length }
        } catch (e: Exception) {
            -1L
        }
        if (NsfwClassifier.looksLikeTflite(local)) {
            if (assetLength < 0 || local.length() == assetLength) return local
            Log.w(TAG, "local model is ${local.length()} bytes, asset is $assetLength - rebuilding")
            local.delete()
        }

        // Preferred: the model bundled in the APK.
        if (copyFromAssets(ctx, ASSET, local)) return local

        // Fallback: fetch a copy from the filtering host.
        if (download(URL_PATH, local)) return local

        return null
    }

    /** The id the on-disk modesty model was downloaded for, or null if none. */
    fun localModestyModelId(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_MODESTY_ID, null)

    /**
     * Provisions the on-device modesty model for [wantedId], or removes it when
     * [wantedId] is null.
     *
     * The model is downloaded on demand and compared by id. A download failure while
     * a model is already on disk keeps the old one. When no model is wanted, any
     * leftover file and its stored id are removed.
     *
     * @return the on-disk model to load, or null.
     */
    fun ensureModestyModel(ctx: Context, wantedId: String?): File? {
        val local = File(ctx.filesDir, MODESTY_LOCAL)
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        if (wantedId == null) {
            if (local.exists()) local.delete()
            prefs.edit().remove(K_MODESTY_ID).apply()
            return null
        }

        val haveLocal = NsfwClassifier.looksLikeTflite(local)
        // A valid file is still replaced when its stored id differs; the id, not the file, decides
        // whether the model is current.
        if (haveLocal && prefs.getString(K_MODESTY_ID, null) == wantedId) return local

        // The download replaces the file only after validation, so the previous model stays usable
        // when it fails.
        return if (download(MODESTY_URL_PATH, local)) {
            prefs.edit().putString(K_MODESTY_ID, wantedId).apply()
            local
        } else {
            // Keep the previous model if we had one.
            if (haveLocal) local else null
        }
    }

    /** Copies a bundled asset to [dest]. Reports whether the file is a complete,
     *  loadable model - an incomplete or invalid copy is discarded. */
    private fun copyFromAssets(ctx: Context, asset: String, dest: File): Boolean {
        // Writes go to a ".part" sibling, and only a validated file is renamed onto dest, so dest
        // never holds a half-written model.
        val tmp = File(dest.parentFile, dest.name + ".part")
        val expected = try {
            ctx.assets.openFd(asset).use { it.length }
        } catch (e: Exception) {
            -1L
        }
        return try {
            val copied = ctx.assets.open(asset).use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            }
            // For example, an asset of 4,000,000 bytes that copies only 3,999,000 fails here and
            // is discarded. With an unknown length the copied count stands in, which leaves only
            // the marker check.
            val complete = (expected < 0 || copied == expected) &&
                    isValidModel(tmp, if (expected >= 0) expected else copied)
            // A failed rename counts as failure too, so ensureModel falls back to downloading.
            if (complete && tmp.renameTo(dest)) {
                true
            } else {
                Log.w(TAG, "asset copy incomplete ($copied of $expected bytes) - discarded")
                tmp.delete()
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "asset copy failed: ${e.message}")
            tmp.delete()
            false
        }
    }

    /** A complete, loadable model: the TFLite flatbuffer marker AND, when known, the
     *  expected length. The marker alone misses a truncated download. */
    private fun isValidModel(file: File, expectedLength: Long): Boolean =
        NsfwClassifier.looksLikeTflite(file) && (expectedLength <= 0 || file.length() == expectedLength)

    /** Removes a model that failed to load, so the next run re-provisions a clean
     *  copy instead of rejecting the same broken bytes forever. */
    fun discardCorrupt(ctx: Context, file: File) {
        if (file.delete()) Log.w(TAG, "discarded corrupt model ${file.name}")
        // The stored id is cleared so it never names a file that is gone.
        if (file.name == MODESTY_LOCAL) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(K_MODESTY_ID).apply()
        }
    }

    private fun download(path: String, dest: File): Boolean {
        val tmp = File(dest.parentFile, dest.name + ".part")
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://kosher.example$path")
            conn = url.openConnection() as HttpURLConnection
            // Times are in milliseconds: 15 s to connect, and up to 60 s of silence between reads.
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            // Returning here still runs finally, so the connection is closed; no .part file exists
            // yet.
            if (conn.responseCode != 200) return false
            val expected = conn.contentLengthLong
            val copied = conn.inputStream.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            }
            // Only install a file that is the complete model. A short copy is as
            // bad as a wrong one and would keep failing to load on every startup.
            if ((expected < 0 || copied == expected) && isValidModel(tmp, expected)) {
                tmp.renameTo(dest)
            } else {
                Log.w(TAG, "model download incomplete ($copied of $expected bytes) - discarded")
                tmp.delete()
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "model download failed: ${e.message}")
            tmp.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }

    private const val TAG = "ModelStore"
}
