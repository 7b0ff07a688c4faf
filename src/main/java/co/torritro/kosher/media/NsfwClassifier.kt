package co.torritro.kosher.media

import java.io.File
import java.io.RandomAccessFile

/** The NSFW model's file checks. The model itself scores through [ModestyClassifier]'s loader. */
object NsfwClassifier {

    /** The file holds a TFLite flatbuffer: its file identifier "TFL3" at bytes 4..7. */
    fun looksLikeTflite(file: File): Boolean {
        if (!file.isFile || file.length() < 8) return false
        return runCatching {
            RandomAccessFile(file, "r").use { f ->
                val b = ByteArray(8)
                f.readFully(b)
                String(b, 4, 4, Charsets.US_ASCII) == "TFL3"
            }
        }.getOrDefault(false)
    }
}
