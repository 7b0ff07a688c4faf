// Stand-in for TensorFlow Lite's Interpreter, Tensor and DataType, on the test and run class path
// only: the real package's native runtime is built for Android and can't load on this JVM. It
// reads the input size, input type and head width from the model file's header (the lab
// stand-in's models say "input=N type=float32|uint8 outputs=N" after the TFL3 identifier) and
// scores an image by the share of its pixels that fall in a skin-tone range.
package org.tensorflow.lite

import java.nio.ByteBuffer

enum class DataType { FLOAT32, UINT8 }

interface Tensor {
    fun shape(): IntArray
    fun dataType(): DataType
}

class Interpreter(model: ByteBuffer, options: Options) {
    class Options {
        fun setNumThreads(threads: Int): Options = this
    }

    private val size: Int
    private val type: DataType
    private val outputs: Int

    init {
        val bytes = ByteArray(model.limit()).also { model.duplicate().apply { rewind() }.get(it) }
        val header = String(bytes, Charsets.ISO_8859_1)
        require(header.length >= 8 && header.substring(4, 8) == "TFL3") { "not a TFLite model" }
        fun field(name: String) = Regex("$name=(\\w+)").find(header)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("model has no $name")
        size = field("input").toInt()
        type = if (field("type") == "uint8") DataType.UINT8 else DataType.FLOAT32
        outputs = field("outputs").toInt()
    }

    private class Shaped(val shape: IntArray, val type: DataType) : Tensor {
        override fun shape() = shape
        override fun dataType() = type
    }

    fun getInputTensor(index: Int): Tensor = Shaped(intArrayOf(1, size, size, 3), type)
    fun getOutputTensor(index: Int): Tensor = Shaped(intArrayOf(1, outputs), DataType.FLOAT32)

    /** Input: HWC RGB pixels (floats 0..1 or bytes); output: [1][outputs], the last class the score. */
    fun run(input: Any, output: Any) {
        val buf = (input as ByteBuffer).duplicate().order((input).order()).apply { rewind() }
        var skin = 0
        val n = size * size
        repeat(n) {
            val (r, g, b) = if (type == DataType.FLOAT32) List(3) { (buf.float * 255).toInt() }
            else List(3) { buf.get().toInt() and 0xFF }
            if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15) skin++
        }
        val score = skin.toFloat() / n
        @Suppress("UNCHECKED_CAST")
        val out = (output as Array<FloatArray>)[0]
        out[outputs - 1] = score
        if (outputs == 2) out[0] = 1 - score
    }

    fun close() {}
}
