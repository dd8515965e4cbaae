/*
 * Runs an on-device sleep model over processed phone sensor rows and turns its per-step
 * probabilities into sleep periods. findDroidSleepML drives the flow: DataProcessor builds the
 * rows, and background runs with no recent activity are skipped. generateProbabilityCurve flattens
 * the rows into one float array, runs the CompiledModel on the CPU and trims the output, and
 * SleepDetector turns that curve into SleepEvent segments and then SoftSleep records. The model
 * and detector are created lazily by ensureModelLoaded and shared across calls, while
 * modelLoadFailed, once set, turns inference off for the rest of the instance's life.
 */
package com.norvilix.nyx.RiseHealthKit.droidsleepml

import android.content.Context
import android.os.Process
import com.google.ai.edge.litert.Accelerator
import com.google.ai.edge.litert.CompiledModel
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.ModelInputData
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepEvent
import com.norvilix.nyx.RiseHealthKit.droidsleepml.models.SleepQueryDataExt
import com.norvilix.nyx.RiseHealthKit.legacysoftsleep.SoftSleep
import com.norvilix.nyx.utilities.RiseLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject

class DroidSleepModelInference @Inject constructor(
    val logger: RiseLogger,
    @ApplicationContext val context: Context,
    private val dataProcessor: DataProcessor
) {
    /**
     * Model handle, null until the first successful load and set back to null after a native error
     * during load or inference.
     */
    private var mod: CompiledModel? = null
    /**
     * Inference locks on this object while loading locks on the instance itself, so running the
     * model and loading it use separate monitors.
     */
    private val inferenceLock = Any()
    private var sleepDetector: SleepDetector? = null

    /**
     * Volatile so the unlocked check at the start of ensureModelLoaded sees a failure recorded by
     * another thread.
     */
    @Volatile
    private var modelLoadFailed = false

    /**
     * Returns true only when both the model and the detector exist, loading them on first use.
     */
    private fun ensureModelLoaded(): Boolean {
        if (modelLoadFailed) {
            return false
        }

        // Cheap check outside the lock, then a second check inside it, because another thread may
        // have finished loading or failed while this one waited.
        return mod != null && sleepDetector != null || synchronized(this) {
            if (mod != null && sleepDetector != null) {
                return@synchronized true
            }

            if (modelLoadFailed) {
                return@synchronized false
            }

            // The detector is built only after CompiledModel.create returns, so a throw during
            // creation leaves sleepDetector null as well.
            try {
                logger.d("Loading Model: $MODEL_PATH")
                val options = CompiledModel.Options(Accelerator.CPU)
                mod = CompiledModel.create(context.assets, MODEL_PATH, options)
                sleepDetector = SleepDetector(logger)
                true
            } catch (e: UnsatisfiedLinkError) {
                logger.e(
                    "Native library error while loading DroidSleepML model: ${e.message}. " +
                        "This may indicate a corrupted model file or incompatible device. " +
                        "ML features will be disabled.", e, TAG
                )
                // The failure is sticky: later calls return false at once and never retry the
                // load.
                modelLoadFailed = true
                mod = null
                false
            } catch (e: OutOfMemoryError) {
                logger.e(
                    "Out of memory while loading DroidSleepML model: ${e.message}. " +
                        "ML features will be disabled.", e, TAG
                )
                modelLoadFailed = true
                mod = null
                false
            } catch (e: Exception) {
                logger.e(
                    "Failed to load DroidSleepML model: ${e.message}. " +
                        "ML features will be disabled.", e, TAG
                )
                modelLoadFailed = true
                mod = null
                false
            }
        }
    }

    /**
     * Returns one single-element FloatArray per model output value, or an empty list on empty
     * input, an unavailable model or any caught error. With includeMask the whole output is kept,
     * otherwise it is cut to the index inputData.findCutoffIndex() gives.
     */
    fun generateProbabilityCurve(inputData: List<ModelInputData>, includeMask: Boolean = false): List<FloatArray> {
        if (inputData.isEmpty()) {
            logger.i("Empty input data provided to generateProbabilityCurve", tag = TAG)
            return emptyList()
        }

        if (!ensureModelLoaded()) {
            logger.i("DroidSleepML model not available, returning empty probability curve", tag = TAG)
            return emptyList()
        }

        // mod is read again under the lock because an UnsatisfiedLinkError in another call can
        // null it after ensureModelLoaded returned true.
        synchronized(inferenceLock) {
            val currentModel = mod
            if (currentModel == null) {
                logger.i("Model became null after ensureModelLoaded check", tag = TAG)
                return emptyList()
            }

            try {
                // Buffers are created on every call, and outputs come from the "serving_default"
                // signature.
                val inputBufferList = currentModel.createInputBuffers()
                val outputBufferList = currentModel.createOutputBuffers("serving_default")
                if (inputBufferList.isEmpty()) {
                    logger.e("Failed to create input buffers - empty list returned", tag = TAG)
                    return emptyList()
                }
                if (outputBufferList.isEmpty()) {
                    logger.e("Failed to create output buffers - empty list returned", tag = TAG)
                    return emptyList()
                }

                // Row-major layout with 10 floats per row, so 3 rows give 30 floats, with the
                // first row at indices 0 to 9.
                val inputArray = toLiteRTInput(inputData, false)
                if (inputArray.isEmpty()) {
                    logger.i("Input array is empty after conversion", tag = TAG)
                    return emptyList()
                }
                logger.d("Input: ${inputArray.take(10)}")

                // PROBABILITY OUTPUT
                // result: List size 1440 with one-element FloatArray [probability]
                inputBufferList[0].writeFloat(inputArray)
                // Only the first input buffer is filled and only the first output buffer is read
                // below.
                currentModel.run(inputBufferList, outputBufferList)

                val outputArray = outputBufferList[0].readFloat()
                if (outputArray.isEmpty()) {
                    logger.i("Output array is empty after model inference", tag = TAG)
                    return emptyList()
                }

                logger.d("Size of outputArray: ${outputArray.size}")

                // Each value is wrapped on its own, so [0.1, 0.9] becomes [[0.1], [0.9]].
                val result = outputArray.map { v -> floatArrayOf(v) }

                if (includeMask) {
                    return result
                }

                val cutoffIndex = inputData.findCutoffIndex()
                return result.take(cutoffIndex)
            } catch (e: OutOfMemoryError) {
                logger.e("Out of memory during model inference: ${e.message}", e, TAG)
                return emptyList()
            } catch (e: UnsatisfiedLinkError) {
                logger.e(
                    "Native library error during model inference: ${e.message}. " +
                        "This may indicate a corrupted model or library.", e, TAG
                )
                // A native error during a run disables the model like a load failure, so
                // ensureModelLoaded returns false from then on.
                modelLoadFailed = true
                mod = null
                return emptyList()
            } catch (e: Exception) {
                logger.e("Failed to generate probability curve: ${e.message}", e, TAG)
                return emptyList()
            }
        }
    }

    /**
     * Null features become 0. With rows A and B, the row-major form gives A's 10 values then B's,
     * and the transposed form gives motion A, motion B, light A, light B and so on.
     */
    private fun toLiteRTInput(inputData: List<ModelInputData>,
                              transpose: Boolean = false): FloatArray {
        // 10 features per input row, in the order the model expects.
        val getters: List<(ModelInputData) -> Float> = listOf(
            { d -> d.motion?.toFloat() ?: 0f },
            { d -> d.light?.toFloat() ?: 0f },
            { d -> d.steps?.toFloat() ?: 0f },
            { d -> d.screenOn?.toFloat() ?: 0f },
            { d -> d.batteryLevel?.toFloat() ?: 0f },
            { d -> d.batteryUnplugged?.toFloat() ?: 0f },
            { d -> d.motionMissing?.toFloat() ?: 0f },
            { d -> d.stepsMissing?.toFloat() ?: 0f },
            { d -> d.screenMissing?.toFloat() ?: 0f },
            { d -> d.batteryMissing?.toFloat() ?: 0f },
        )

        return if (!transpose) {
            // Row-major flatten
            inputData.flatMap { data -> getters.map { it(data) } }.toFloatArray()
        } else {
            // Column-major flatten (concatenate all columns)
            getters.flatMap { get -> inputData.map(get) }.toFloatArray()
        }
    }

    /**
     * Rows with motion exactly -2.0 are dropped before the last 10 are taken. The result is true
     * when none of those rows has motion above 0.2, steps above 0 or screenOn equal to 1, so an
     * empty list gives true.
     */
    fun hasNoEndWakes(list: List<ModelInputData>): Boolean {
        val last10 = list.filter { it.motion != -2.0 }.takeLast(10)
        val hasActivity = last10.any { d ->
            val motionActive = d.motion != null && d.motion > 0.2
            val stepsActive = d.steps != null && d.steps > 0.0
            val phoneActive = d.screenOn == 1
            motionActive || stepsActive || phoneActive
        }
        return !hasActivity
    }


    /**
     * Returns an empty list when there are no classifications, when the process is not 64-bit,
     * when a background run ends with no activity, when the model gives no curve, or when no sleep
     * events are found.
     */
    fun findDroidSleepML(data: SleepQueryDataExt, cutoffTime: Instant = Instant.now()): List<SoftSleep> {
        // if the sleep data is empty, we can't proceed.
        if (data.androidSleepClassifications.isEmpty()) {
            logger.d("No sleep classification records found, so failing DroidSleepML", tag = TAG)
            return emptyList()
        }

        // Rows are built before the 64-bit check, so processing happens even when that check then
        // returns empty.
        val rawData = dataProcessor.processData(data, cutoffTime)

        // On a process that is not 64-bit the model is never loaded or run.
        if (!Process.is64Bit()) {
            logger.info("Process is not 64-bit, skipping DroidSleepML Generation")
            return emptyList()
        }

        // In background runs, skip when the latest data shows no wake activity
        // A null isBackground counts as foreground, so the wake check applies only when it is
        // explicitly true.
        if (data.isBackground == true && hasNoEndWakes(rawData)) {
            return emptyList()
        }

        // Probabilities has a List size 1440 with one-element FloatArray [probability] that has been cut off at the end
        val probabilities = generateProbabilityCurve(
            inputData = rawData, includeMask = false
        )
        if (probabilities.isEmpty()) {
            return emptyList()
        }
        // The detector is copied to a local because it is a mutable field, and it is set whenever
        // a model load has succeeded.
        val detector = sleepDetector
        if (detector == null) {
            logger.i("SleepDetector not initialized, returning empty sleep list", tag = TAG)
            return emptyList()
        }

        // Segments come from the trimmed probability curve, not the full model output.
        val sleepEvents: List<SleepEvent> = detector.calculateSleep(probabilities)
        if (sleepEvents.isEmpty()) {
            return emptyList()
        }

        // The day and time zone of the query are passed through so the detector can place its
        // segments as SoftSleep records.
        return detector.convertToSoftSleep(sleepSegments = sleepEvents,
                sleepDate = data.sleepDate,
                tz = data.tz)

    }


    companion object {
        const val TAG = "DroidSleepML"
        /**
         * Asset name that ensureModelLoaded opens through context.assets.
         */
        const val MODEL_PATH = "droidsleepml_tcn.tflite"
        const val PROB_OUTPUT_DIMENSION = 1440
        const val DSML_ALGO_VERSION = "2.0.0"
    }
}
