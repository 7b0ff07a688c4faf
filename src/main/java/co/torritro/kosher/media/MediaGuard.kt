package co.torritro.kosher.media

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.FileObserver
import android.util.Log
import co.torritro.kosher.ConfigStore
import java.io.File
import java.util.concurrent.Executors

/**
 * Scans the images the messenger receives and removes immodest ones, on the device: the NSFW
 * model always, the policy's modesty model when it names one. An image scoring at or above
 * features.modestyThreshold on either model is deleted.
 */
class MediaGuard(private val ctx: Context) {

    /** The id of the modesty model this guard loaded (a failed download keeps the previous one), so
     *  the VPN service restarts it, and retries the download, while it differs from the policy's. */
    @Volatile var loadedModestyId: String? = null
        private set

    private val models = mutableListOf<ModestyClassifier>()
    private var observer: FileObserver? = null
    private val scanner = Executors.newSingleThreadExecutor()

    /** Provisions and loads the models and starts watching; false when no model could be loaded. */
    fun start(): Boolean {
        val features = ConfigStore.cachedPolicy(ctx)?.features
        ModelStore.ensureModel(ctx)?.let { load(it) }
        ModelStore.ensureModestyModel(ctx, features?.modestyModelId)?.let { if (load(it)) loadedModestyId = ModelStore.localModestyModelId(ctx) }
        if (models.isEmpty()) return false
        val dirs = imageDirs().onEach { it.mkdirs() }
        // CREATE too: a file that is copied in is scanned once it is complete (CLOSE_WRITE) and also
        // when it appears, which is all some watchers report; an unreadable one is skipped.
        observer = object : FileObserver(dirs, CREATE or CLOSE_WRITE or MOVED_TO) {
            override fun onEvent(event: Int, path: String?) {
                if (path == null) return
                // The event names the file only; it lies in whichever watched folder holds it.
                dirs.map { File(it, path) }.firstOrNull { it.isFile }?.let { f -> scanner.execute { scan(f) } }
            }
        }.also { it.startWatching() }
        Log.i(TAG, "media guard on: ${models.size} model(s), watching ${dirs.size} folder(s)")
        return true
    }

    fun stop() {
        observer?.stopWatching(); observer = null
        scanner.shutdownNow()
        synchronized(models) { models.forEach { runCatching { it.close() } }; models.clear() }
    }

    private fun load(file: File): Boolean = try {
        models.add(ModestyClassifier.load(file)); true
    } catch (e: Throwable) {
        Log.w(TAG, "model ${file.name} failed to load: ${e.message}")
        ModelStore.discardCorrupt(ctx, file)
        false
    }

    /** Scores [file] on every loaded model and removes it at or above the threshold. */
    internal fun scan(file: File) {
        val threshold = ConfigStore.cachedPolicy(ctx)?.features?.modestyThreshold ?: 0.5f
        val bmp = BitmapFactory.decodeFile(file.path) ?: return
        try {
            val score = synchronized(models) { models.mapNotNull { it.immodest(bmp) }.maxOrNull() } ?: return
            if (score >= threshold && file.delete()) Log.i(TAG, "removed ${file.name} (score $score)")
        } finally {
            bmp.recycle()
        }
    }

    /** The messenger's received-images folders, current and legacy layouts. */
    private fun imageDirs(): List<File> {
        val root = Environment.getExternalStorageDirectory()
        return listOf(
            File(root, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images"),
            File(root, "WhatsApp/Media/WhatsApp Images"),
        )
    }

    companion object {
        private const val TAG = "MediaGuard"

        /** The app holds All-files access to the storage the watched folders are on, which reading
         *  and removing another app's media needs. */
        fun hasAllFilesAccess(): Boolean = Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())
    }
}
