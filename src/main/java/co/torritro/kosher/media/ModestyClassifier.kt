package co.torritro.kosher.media

import android.graphics.Bitmap
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * On-device immodesty scorer.
 *
 * Runs a TFLite classification head with either a single score or a two-class
 * output (see [outputCount]). The input size is read from the model and
 * defaults to 224.
 */
class ModestyClassifier private constructor(private val interpreter: Interpreter) {

    private val inputSize: Int
    private val inputIsFloat: Boolean
    private val outputCount: Int
    private val inputBuffer: ByteBuffer
    private val pixels: IntArray

    init {
        val inTensor = interpreter.getInputTensor(0)
        val shape = inTensor.shape()          // [1, H, W, 3]
        // shape[1] is the height and is used for both sides, so the input is taken as square. A
        // tensor of rank below 3 falls back to 224.
        inputSize = if (shape.size >= 3) shape[1] else 224
        inputIsFloat = inTensor.dataType() == DataType.FLOAT32
        val out = interpreter.getOutputTensor(0).shape() // [1, N]
        outputCount = if (out.size >= 2) out[1] else 1
        // At 224, a float input needs 224*224*3*4 = 602,112 bytes and a uint8 input needs 150,528.
        inputBuffer = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * (if (inputIsFloat) 4 else 1))
            .order(ByteOrder.nativeOrder())
        pixels = IntArray(inputSize * inputSize)
    }

    /** Immodesty probability of [bitmap] in 0..1, or null for a head shape the
     *  loader does not read. */
    @Synchronized
    fun immodest(bitmap: Bitmap): Float? {
        // pixels and inputBuffer are shared across calls, which is why calls are serialized. A
        // bitmap already at input size is used as is.
        val scaled = if (bitmap.width == inputSize && bitmap.height == inputSize) {
            bitmap
        } else {
            Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        }
        try {
            scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
            inputBuffer.rewind()
            for (p in pixels) {
                // HWC RGB, scaled 0..1.
                val r = ((p shr 16) and 0xFF) / 255f
                val g = ((p shr 8) and 0xFF) / 255f
                val b = (p and 0xFF) / 255f
                if (inputIsFloat) {
                    inputBuffer.putFloat(r); inputBuffer.putFloat(g); inputBuffer.putFloat(b)
                } else {
                    // Quantized input takes the 0..255 channel value, one byte per channel.
                    inputBuffer.put((r * 255).toInt().toByte())
                    inputBuffer.put((g * 255).toInt().toByte())
                    inputBuffer.put((b * 255).toInt().toByte())
                }
            }
            // The buffer is rewound again so the interpreter reads from the start of what was just
            // written.
            inputBuffer.rewind()
            val out = Array(1) { FloatArray(outputCount) }
            interpreter.run(inputBuffer, out)
            return when (outputCount) {
                1 -> out[0][0].coerceIn(0f, 1f)   // single score
                2 -> out[0][1].coerceIn(0f, 1f)   // two classes: index 1 is immodest
                else -> null                      // not a head the loader reads
            }
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap is never touched.
            if (scaled !== bitmap) scaled.recycle()
        }
    }

    fun close() = interpreter.close()

    companion object {
        /** Maps [modelFile] and builds an interpreter for it. Throws when the file
         *  is not loadable. */
        @Throws(IOException::class)
        fun load(modelFile: File, threads: Int = 2): ModestyClassifier {
            // The mapping stays valid after the stream and its channel are closed.
            val mapped: MappedByteBuffer = FileInputStream(modelFile).use { fis ->
                fis.channel.map(FileChannel.MapMode.READ_ONLY, 0, modelFile.length())
            }
            return ModestyClassifier(
                Interpreter(mapped, Interpreter.Options().setNumThreads(threads)),
            )
        }
    }
}
