// Stand-in for LiteRT (com.google.ai.edge.litert: CompiledModel, Accelerator, TensorBuffer), which is not served
// from Maven Central and whose runtime is native. Only the members DroidSleepModelInference calls are here.
// create() loads the model asset through the AssetManager, so a missing asset fails as on a device. The DroidSleepML
// model takes 1440 rows of 10 features (row-major) and gives one wake probability per row; instead of the network,
// run() works each row's probability out by a plain fixed rule: 0.95 when the row shows activity (motion > 0.2 or
// light > 0.5, steps, or the screen on), else 0.05.
package com.google.ai.edge.litert

import android.content.res.AssetManager

enum class Accelerator { NONE, CPU, GPU, NPU }

class TensorBuffer internal constructor(size: Int) {
    private val data = FloatArray(size)

    fun writeFloat(data: FloatArray) {
        require(data.size == this.data.size) { "Expected ${this.data.size} floats, got ${data.size}" }
        data.copyInto(this.data)
    }

    fun readFloat(): FloatArray = data.copyOf()
}

class CompiledModel private constructor() {

    class Options(vararg val accelerators: Accelerator)

    fun createInputBuffers(signatureIndex: Int = 0): List<TensorBuffer> = listOf(TensorBuffer(ROWS * FEATURES))

    fun createOutputBuffers(signature: String): List<TensorBuffer> = listOf(TensorBuffer(ROWS))

    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>, signatureIndex: Int = 0) {
        val input = inputs[0].readFloat()
        val wake = FloatArray(ROWS) { row ->
            val f = input.copyOfRange(row * FEATURES, row * FEATURES + FEATURES)
            val active = f[0] > 0.2f || f[1] > 0.5f || f[2] > 0f || f[3] == 1f
            if (active) 0.95f else 0.05f
        }
        outputs[0].writeFloat(wake)
    }

    companion object {
        private const val ROWS = 1440
        private const val FEATURES = 10

        fun create(assetManager: AssetManager, assetName: String, options: Options = Options(Accelerator.CPU)): CompiledModel {
            val model = assetManager.open(assetName).use { it.readBytes() }
            require(model.isNotEmpty()) { "Empty model asset $assetName" }
            return CompiledModel()
        }
    }
}
