// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer. MediaPipe
// tasks-vision is not served here, and a hand-gesture model cannot run here. This recognizer builds from
// its options, needs no model file and never looks at the image: each recognize / recognizeForVideo /
// recognizeAsync call returns the hands queued through the stand-in-only queueHand(...) (at most numHands,
// oldest first; the rest wait for the next call), else an empty result. recognizeAsync hands its result to
// the options' result listener on the calling thread.
package com.google.mediapipe.tasks.vision.gesturerecognizer

import android.content.Context
import android.os.SystemClock
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.components.processors.ClassifierOptions
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.concurrent.ConcurrentLinkedQueue

class GestureRecognizer private constructor(private val options: GestureRecognizerOptions) {

    fun recognize(image: MPImage): GestureRecognizerResult = nextResult(SystemClock.uptimeMillis())

    fun recognizeForVideo(image: MPImage, timestampMs: Long): GestureRecognizerResult = nextResult(timestampMs)

    fun recognizeAsync(image: MPImage, timestampMs: Long) {
        val result = nextResult(timestampMs)
        options.resultListener?.run(result, image)
    }

    fun close() {}

    private fun nextResult(timestampMs: Long): GestureRecognizerResult {
        val hands = ArrayList<QueuedHand>()
        while (hands.size < options.numHands) hands.add(queue.poll() ?: break)
        return GestureRecognizerResult(
            landmarks = hands.map { it.landmarks },
            worldLandmarks = hands.map { it.worldLandmarks },
            handednesses = hands.map { listOf(Category.create(it.handednessScore, 0, it.handedness, it.handedness)) },
            gestures = hands.map { listOf(Category.create(it.score, 0, it.gesture, it.gesture)) },
            timestampMs = timestampMs,
        )
    }

    class GestureRecognizerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val numHands: Int,
        val minHandDetectionConfidence: Float,
        val minHandPresenceConfidence: Float,
        val minTrackingConfidence: Float,
        val cannedGesturesClassifierOptions: ClassifierOptions?,
        val customGesturesClassifierOptions: ClassifierOptions?,
        val resultListener: OutputHandler.ResultListener<GestureRecognizerResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numHands = 1
            private var minHandDetectionConfidence = 0.5f
            private var minHandPresenceConfidence = 0.5f
            private var minTrackingConfidence = 0.5f
            private var cannedGesturesClassifierOptions: ClassifierOptions? = null
            private var customGesturesClassifierOptions: ClassifierOptions? = null
            private var resultListener: OutputHandler.ResultListener<GestureRecognizerResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(value: BaseOptions): Builder = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode): Builder = apply { runningMode = value }
            fun setNumHands(value: Int): Builder = apply { numHands = value }
            fun setMinHandDetectionConfidence(value: Float): Builder = apply { minHandDetectionConfidence = value }
            fun setMinHandPresenceConfidence(value: Float): Builder = apply { minHandPresenceConfidence = value }
            fun setMinTrackingConfidence(value: Float): Builder = apply { minTrackingConfidence = value }
            fun setCannedGesturesClassifierOptions(value: ClassifierOptions): Builder = apply { cannedGesturesClassifierOptions = value }
            fun setCustomGesturesClassifierOptions(value: ClassifierOptions): Builder = apply { customGesturesClassifierOptions = value }
            fun setResultListener(value: OutputHandler.ResultListener<GestureRecognizerResult, MPImage>): Builder = apply { resultListener = value }
            fun setErrorListener(value: ErrorListener): Builder = apply { errorListener = value }

            fun build(): GestureRecognizerOptions = GestureRecognizerOptions(
                baseOptions, runningMode, numHands, minHandDetectionConfidence, minHandPresenceConfidence,
                minTrackingConfidence, cannedGesturesClassifierOptions, customGesturesClassifierOptions,
                resultListener, errorListener,
            )
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    /** Stand-in only: one simulated hand waiting for the next recognition. */
    class QueuedHand internal constructor(
        val gesture: String,
        val score: Float,
        val handedness: String,
        val handednessScore: Float,
        val landmarks: List<NormalizedLandmark>,
        val worldLandmarks: List<Landmark>,
    )

    companion object {
        private val queue = ConcurrentLinkedQueue<QueuedHand>()

        @JvmStatic
        fun createFromOptions(context: Context, options: GestureRecognizerOptions): GestureRecognizer = GestureRecognizer(options)

        /**
         * Stand-in only: queues one hand for the next recognition of any recognizer. [gesture] is the
         * category name (e.g. "Open_Palm", "Pointing_Up", "Thumb_Up"), [handedness] "Left" or "Right".
         * Without landmarks the hand gets [defaultLandmarks] / [defaultWorldLandmarks].
         */
        @JvmStatic
        @JvmOverloads
        fun queueHand(
            gesture: String,
            score: Float = 0.9f,
            handedness: String = "Right",
            landmarks: List<NormalizedLandmark> = defaultLandmarks(),
            worldLandmarks: List<Landmark> = defaultWorldLandmarks(),
        ) {
            queue.add(QueuedHand(gesture, score, handedness, 0.95f, landmarks, worldLandmarks))
        }

        /** Stand-in only: drops every queued hand. */
        @JvmStatic
        fun clearQueuedHands() {
            queue.clear()
        }

        /**
         * Stand-in only: a plain open hand of 21 landmarks in the middle of the image: the wrist (0) at
         * (0.5, 0.75), then 4 joints for each of the 5 fingers going up, fingers 0.05 apart.
         */
        @JvmStatic
        fun defaultLandmarks(): List<NormalizedLandmark> = (0 until 21).map { i ->
            if (i == 0) NormalizedLandmark.create(0.5f, 0.75f, 0f)
            else NormalizedLandmark.create(0.5f + ((i - 1) / 4 - 2) * 0.05f, 0.7f - ((i - 1) % 4 + 1) * 0.05f, 0f)
        }

        /** Stand-in only: [defaultLandmarks] in metres around the hand's centre (a hand about 15 cm tall). */
        @JvmStatic
        fun defaultWorldLandmarks(): List<Landmark> =
            defaultLandmarks().map { Landmark.create((it.x() - 0.5f) * 0.3f, (it.y() - 0.6f) * 0.3f, 0f) }
    }
}
