/*
 * Runs MediaPipe hand gesture recognition on ARCore camera frames and turns the per-hand results
 * into BEGAN, UPDATED and ENDED gesture events. processFrame throttles on the calling thread,
 * dropping frames by a skip budget derived from the device thermal status and while one frame is
 * still in flight. It captures the camera state and hands the image to a single-thread executor,
 * which converts it to a bitmap, runs the recognizer and passes the result to handleResult to emit
 * events through the injected callbacks. Thermal status comes from a reflectively registered
 * system listener set up at construction. destroy unregisters that listener and closes the
 * recognizer after queued work.
 */
package com.seldetia.ar.core.gesture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.os.Build
import android.util.Log
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Landmark
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.components.processors.ClassifierOptions
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizerResult
import com.seldetia.ar.PIKDSessionState
import com.seldetia.ar.models.GestureClassifierOptions
import com.seldetia.ar.models.GestureDetectionConfig
import com.seldetia.ar.models.GestureDeviceState
import com.seldetia.ar.models.GestureErrorPayload
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.GestureEventState
import com.seldetia.ar.models.GestureHandedness
import com.seldetia.ar.models.GesturePoint2D
import com.seldetia.ar.models.GesturePoint3D
import com.seldetia.ar.models.GestureRay
import com.seldetia.ar.models.GestureRunningMode
import com.seldetia.ar.models.GestureVector3
import com.seldetia.ar.models.NormalizedGestureId
import java.io.ByteArrayOutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Asset-relative path handed to BaseOptions.setModelAssetPath, so the task bundle is loaded from
 * the app's assets.
 */
private const val MODEL_PATH = "gestures/gesture_recognizer.task"

/**
 * Construction eagerly builds the recognizer and registers the thermal listener, so each instance
 * must be paired with a destroy call; in IMAGE and VIDEO modes both emitters are called from the
 * executor thread.
 */
class GestureDetectionManager(
  private val context: Context,
  private val config: GestureDetectionConfig,
  private val sessionStateProvider: () -> PIKDSessionState,
  private val eventEmitter: (GestureEventPayload) -> Unit,
  private val errorEmitter: (GestureErrorPayload) -> Unit
) {
  /**
   * One worker thread keeps recognizer calls and the activeGestures and inferenceTimestamps
   * updates serialized, and lets destroy queue the close behind any pending frame.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Declared before recognizer because buildRecognizer reads it during initialization; a null mode
   * becomes VIDEO and LIVE_STREAM is also replaced by VIDEO.
   */
  private val runningMode = resolveRunningMode(config.runningMode)
  /**
   * Null when the config disables detection or creation threw; processFrame returns early in both
   * cases.
   */
  private val recognizer: GestureRecognizer? =
    if (config.enabled) {
      Log.i(TAG, "🚀 Initializing gesture recognizer (enabled=${config.enabled})")
      Log.i(TAG, "   Running mode: $runningMode")
      Log.i(TAG, "   Enabled gestures: ${config.gestures}")
      Log.i(TAG, "   Min confidence: ${config.minConfidence}")
      buildRecognizer(context).also {
        if (it != null) {
          Log.i(TAG, "✅ Gesture recognizer created successfully")
        } else {
          Log.e(TAG, "❌ Failed to create gesture recognizer")
        }
      }
    } else {
      Log.w(TAG, "⏸ Gesture detection disabled in config")
      null
    }
  /**
   * Timestamps of the most recent emitted recognitions, capped at 30 by recordInference, from
   * which the reported inference rate is computed.
   */
  private val inferenceTimestamps = ArrayDeque<Long>()
  /**
   * Presence of a key decides BEGAN versus UPDATED; entries are dropped by flushInactiveGestures
   * once the gesture has been absent for the cooldown.
   */
  private val activeGestures = mutableMapOf<NormalizedGestureId, ActiveGesture>()
  /**
   * True from the moment a frame is accepted until the executor task's finally block, so at most
   * one frame is outstanding and later frames are dropped rather than queued.
   */
  private val processing = AtomicBoolean(false)
  /**
   * Count of upcoming processFrame calls to ignore; refilled after each accepted frame, e.g. base
   * 1 plus warm 2 at status 1 drops the next 3 calls.
   */
  private var skipBudget = 0
  /**
   * Camera state per submitted frame, keyed by the timestamp given to the recognizer; the map and
   * the order deque below change together under pendingLock.
   */
  private val pendingFrameMetadata = ConcurrentHashMap<Long, FrameMetadata>()
  private val pendingFrameOrder = ArrayDeque<Long>()
  private val pendingLock = Any()
  /**
   * Below API 29 this stays null, so no listener is registered and the thermal status remains 0.
   */
  private val thermalManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
    context.getSystemService("thermalservice")
  } else {
    null
  }

  /**
   * Last status reported by the thermal manager, 0 when unavailable or on any reflection failure;
   * buildDeviceState maps it to a label and computeFrameSkip to extra skips.
   */
  private var thermalStatus = 0
  /**
   * Kept so destroy can unregister the very proxy instance that was registered.
   */
  private var thermalListener: Any? = null
  private var thermalListenerRegistered = false

  /**
   * Everything is reached through reflection; any exception leaves the status at 0 and the
   * registered flag false, so destroy will not try to unregister.
   */
  init {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalManager != null) {
      try {
        val managerClass = Class.forName("android.os.ThermalManager")
        val listenerClass =
          Class.forName("android.os.ThermalManager\$OnThermalStatusChangedListener")
        val getCurrentThermalStatusMethod =
          managerClass.getMethod("getCurrentThermalStatus")
        // A non-Int result becomes null here and then status 0.
        val initialStatus = getCurrentThermalStatusMethod.invoke(thermalManager) as? Int
        thermalStatus = initialStatus ?: 0

        // The listener is a dynamic proxy, so no class has to reference the API-29 listener
        // interface directly. hashCode and equals answer by identity, as the manager keys its
        // listeners by them; every other method call on the proxy returns null.
        val listener = Proxy.newProxyInstance(
          listenerClass.classLoader,
          arrayOf(listenerClass),
          InvocationHandler { proxy, method, args ->
            if (method.name == "hashCode") return@InvocationHandler System.identityHashCode(proxy)
            if (method.name == "equals") return@InvocationHandler proxy === args?.getOrNull(0)
            // Each callback overwrites the shared status; a non-Int argument resets it to 0.
            if (method.name == "onThermalStatusChanged" && !args.isNullOrEmpty()) {
              val status = args[0] as? Int
              thermalStatus = status ?: 0
            }
            null
          }
        )

        val registerMethod = managerClass.getMethod(
          "registerThermalStatusListener",
          Executor::class.java,
          listenerClass
        )
        // The main executor decides the thread the callbacks arrive on; the SDK check above also
        // covers Context.getMainExecutor.
        registerMethod.invoke(thermalManager, context.mainExecutor, listener)
        // The flag and the reference are set only after registration returned, so a failed
        // register leaves nothing to undo.
        thermalListenerRegistered = true
        thermalListener = listener
      } catch (_: Exception) {
        thermalStatus = 0
      }
    }
  }

  /**
   * After this call processFrame must not be used, since submitting to a shut-down executor is
   * rejected.
   */
  fun destroy() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      thermalManager != null &&
      thermalListenerRegistered &&
      thermalListener != null
    ) {
      try {
        val managerClass = Class.forName("android.os.ThermalManager")
        val listenerClass =
          Class.forName("android.os.ThermalManager\$OnThermalStatusChangedListener")
        val unregisterMethod =
          managerClass.getMethod("unregisterThermalStatusListener", listenerClass)
        unregisterMethod.invoke(thermalManager, thermalListener)
      } catch (e: Exception) {
        Log.w(TAG, "Failed to unregister thermal listener: ${e.message}", e)
      } finally {
        // Cleared even when unregistering threw, so a repeated destroy does not retry the
        // unregister.
        thermalListenerRegistered = false
        thermalListener = null
      }
    }
    // The recognizer is closed on the executor, after the frame in flight and any queued ones, so
    // it is never closed while recognition runs on it.
    executor.execute { recognizer?.close() }
    // shutdown still runs already queued tasks, including the close submitted just above.
    executor.shutdown()
  }

  /**
   * Gate order matters: the skip budget is spent before the in-flight check, so it counts calls
   * rather than processed frames, and no image is acquired for a dropped frame.
   */
  fun processFrame(frame: Frame) {
    val recognizer = this.recognizer
    if (recognizer == null) {
      Log.w(TAG, "❌ processFrame: recognizer is null")
      return
    }
    if (!config.enabled) {
      Log.d(TAG, "⏸ processFrame: gesture detection disabled")
      return
    }
    if (skipBudget > 0) {
      skipBudget -= 1
      return
    }
    // If the previous frame is still converting or recognizing, this frame is dropped without
    // touching its image.
    if (!processing.compareAndSet(false, true)) {
      return
    }
    Log.d(TAG, "🎬 processFrame: starting (thermal=$thermalStatus)")

    val image = try {
      // Acquisition can throw when no CPU image is available yet; the flag is reset here because
      // no executor task will run to clear it.
      frame.acquireCameraImage()
    } catch (e: Exception) {
      Log.e(TAG, "❌ processFrame: failed to acquire image: ${e.message}")
      processing.set(false)
      return
    }

    // Wall-clock time serves as the frame key for live-stream metadata, the VIDEO-mode timestamp,
    // and the reference for event cooldowns.
    val timestampMs = System.currentTimeMillis()
    // Refilled only after an image was acquired, so failed acquisitions add no extra skips.
    skipBudget = computeFrameSkip(thermalStatus)
    // Tracking state, pose and session state are read before the hand-off so the event describes
    // the same frame the image came from.
    val trackingState = frame.camera.trackingState
    val cameraPose = frame.camera.pose
    val sessionState = sessionStateProvider()

    Log.d(TAG, "📤 processFrame: submitting to executor (skipBudget=$skipBudget)")
    executor.execute {
      var bitmap: Bitmap? = null
      try {
        Log.d(TAG, "🔄 executor: converting bitmap...")
        val conversionStart = System.currentTimeMillis()
        // useAndClose releases the camera image right after conversion, even if conversion throws;
        // a non-YUV_420_888 image gives null.
        bitmap = image.useAndClose { convertToBitmap(it) }
        val conversionTime = System.currentTimeMillis() - conversionStart
        if (bitmap == null) {
          Log.e(TAG, "❌ executor: bitmap conversion returned null")
          // Returning from the lambda still runs the finally block, so the in-flight flag is
          // cleared.
          return@execute
        }

        Log.d(TAG, "✅ executor: bitmap ${bitmap.width}x${bitmap.height} (${conversionTime}ms), recognizing...")
        val mpImage = BitmapImageBuilder(bitmap).build()
        when (runningMode) {
          GestureRunningMode.LIVE_STREAM -> {
            Log.d(TAG, "📡 executor: LIVE_STREAM mode")
            // Stored before recognizeAsync so the result callback can find the metadata by the
            // same timestamp.
            storeFrameMetadata(
              timestampMs,
              FrameMetadata(
                trackingState = trackingState,
                cameraPose = cameraPose,
                sessionState = sessionState
              )
            )
            recognizer.recognizeAsync(mpImage, timestampMs)
          }
          GestureRunningMode.IMAGE -> {
            Log.d(TAG, "📷 executor: IMAGE mode")
            val result = recognizer.recognize(mpImage)
            handleResult(result, timestampMs, trackingState, cameraPose, sessionState)
          }
          else -> {
            Log.d(TAG, "🎥 executor: VIDEO mode")
            val result = recognizer.recognizeForVideo(mpImage, timestampMs)
            handleResult(result, timestampMs, trackingState, cameraPose, sessionState)
          }
        }
      } catch (e: Exception) {
        Log.e(TAG, "❌ executor: recognition failed: ${e.message}", e)
      } finally {
        // Safe to recycle at this point for IMAGE and VIDEO, whose recognize calls return
        // synchronously.
        bitmap?.recycle()
        // Clearing the flag makes the next processFrame call eligible.
        processing.set(false)
        Log.d(TAG, "✅ executor: frame complete")
      }
    }
  }

  /**
   * For each detected hand only the top category counts; it must normalize, be enabled and reach
   * minConfidence to emit an event, and afterwards gestures not seen in this frame may be ended. A
   * null result returns before the flush, so no ENDED events come from it.
   */
  private fun handleResult(
    result: GestureRecognizerResult?,
    timestampMs: Long,
    trackingState: TrackingState,
    cameraPose: Pose,
    sessionState: PIKDSessionState
  ) {
    if (result == null) {
      Log.w(TAG, "⚠️ handleResult: result is null")
      return
    }
    val recognizedThisFrame = mutableSetOf<NormalizedGestureId>()
    val gestures = result.gestures()
    Log.d(TAG, "👁 handleResult: ${gestures.size} hand(s) detected")

    for (index in gestures.indices) {
      val categories = gestures[index]
      val category = categories.firstOrNull()
      Log.d(TAG, "  Hand $index: ${category?.categoryName() ?: "none"} (score=${category?.score()})")
      if (category == null) continue
      val normalized = normalizeCategory(category)
      if (normalized == null) {
        Log.d(TAG, "  ❌ Could not normalize category: ${category.categoryName()}")
        continue
      }
      if (!config.gestures.contains(normalized)) {
        Log.d(TAG, "  ⏭ Gesture $normalized not in enabled list: ${config.gestures}")
        continue
      }
      val confidence = category.score().toDouble()
      if (confidence < config.minConfidence) {
        Log.d(TAG, "  ⏭ Score $confidence below threshold ${config.minConfidence}")
        continue
      }
      Log.i(TAG, "  ✅ RECOGNIZED: $normalized (score=$confidence)")
      // If two hands show the same gesture, the first emits BEGAN and the second UPDATED, since
      // activeGestures is updated inside the loop.
      recognizedThisFrame += normalized
      val handedness = result.handednesses().getOrNull(index)?.firstOrNull()?.categoryName()
      val landmarks = result.landmarks().getOrNull(index)?.let { normalizedLandmarksToPoints(it) }
      val worldLandmarks = result.worldLandmarks().getOrNull(index)?.let { worldLandmarksToPoints(it) }
      // Uses the first landmark's normalized x and y, not an average over the hand.
      val centroid = landmarks?.firstOrNull()?.let { GesturePoint2D(it.x, it.y) }
      val label = category.displayName()?.takeIf { it.isNotEmpty() }

      val existing = activeGestures[normalized]
      val state = if (existing == null) GestureEventState.BEGAN else GestureEventState.UPDATED
      activeGestures[normalized] = ActiveGesture(timestampMs, confidence)
      // Recorded once per emitted event, so two hands in one frame add the same timestamp twice
      // and the rate reflects recognitions, not processed frames.
      recordInference(timestampMs)

      eventEmitter(
        GestureEventPayload(
          gestureId = normalized,
          state = state,
          confidence = confidence,
          handedness = mapHandedness(handedness),
          timestampMs = timestampMs,
          frameId = frameCounter.incrementAndGet(),
          source = "mediapipe_gesture_recognizer",
          arSessionState = sessionState.name.lowercase(),
          cameraTrackingState = trackingState.name.lowercase(),
          deviceState = buildDeviceState(),
          normalizedHandPosition = centroid,
          worldSpaceRay = toRay(cameraPose),
          handLandmarks = landmarks,
          worldLandmarks = worldLandmarks,
          gestureDisplayName = label
        )
      )
    }

    // Runs only when a result arrives, so gestures are ended only while frames keep being
    // processed.
    flushInactiveGestures(timestampMs, recognizedThisFrame, sessionState)
  }

  /**
   * A gesture not seen in this frame ends once timestampMs minus its last sighting reaches
   * cooldownMs; with a cooldown of 500 and last sighting at 1000, a frame at 1300 keeps it and a
   * frame at 1500 emits ENDED.
   */
  private fun flushInactiveGestures(
    timestampMs: Long,
    recognizedThisFrame: Set<NormalizedGestureId>,
    sessionState: PIKDSessionState
  ) {
    val iterator = activeGestures.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      if (entry.key in recognizedThisFrame) {
        continue
      }
      val delta = timestampMs - entry.value.lastTimestamp
      if (delta < config.cooldownMs) {
        continue
      }
      // ENDED carries the last confidence but unknown handedness and no tracking state, position,
      // ray or landmarks.
      eventEmitter(
        GestureEventPayload(
          gestureId = entry.key,
          state = GestureEventState.ENDED,
          confidence = entry.value.lastConfidence,
          handedness = GestureHandedness.UNKNOWN,
          timestampMs = timestampMs,
          frameId = frameCounter.incrementAndGet(),
          source = "mediapipe_gesture_recognizer",
          arSessionState = sessionState.name.lowercase(),
          deviceState = buildDeviceState()
        )
      )
      // Removing the entry means the next sighting starts again with BEGAN.
      iterator.remove()
    }
  }

  /**
   * Exact lookup first, then substring fallbacks in this order; "pointing_up" that fromString does
   * not match becomes POINT because "point" is tested before "up".
   */
  private fun normalizeCategory(category: Category): NormalizedGestureId? {
    val label = category.categoryName().lowercase()
    val mapped = NormalizedGestureId.fromString(label)
    if (mapped != null) return mapped
    return when {
      label.contains("wave") -> NormalizedGestureId.WAVE
      label.contains("point") -> NormalizedGestureId.POINT
      // "up" matches anywhere in the label, so any unmatched label containing it maps to
      // RAISED_ARM.
      label.contains("raise") || label.contains("up") -> NormalizedGestureId.RAISED_ARM
      else -> null
    }
  }

  /**
   * Case-insensitive; null or any other label gives UNKNOWN.
   */
  private fun mapHandedness(raw: String?): GestureHandedness {
    return when (raw?.lowercase()) {
      "left" -> GestureHandedness.LEFT
      "right" -> GestureHandedness.RIGHT
      else -> GestureHandedness.UNKNOWN
    }
  }

  /**
   * frameSkip is recomputed from the current status, so it can differ from the budget applied when
   * the frame was accepted.
   */
  private fun buildDeviceState(): GestureDeviceState {
    val thermal = when (thermalStatus) {
      0 -> "nominal"
      1 -> "fair"
      2 -> "serious"
      // Statuses 3 to 5 share one label; any other value, including 6 or negatives, is reported as
      // unknown.
      3, 4, 5 -> "critical"
      else -> "unknown"
    }
    return GestureDeviceState(
      thermalState = thermal,
      frameSkip = computeFrameSkip(thermalStatus),
      inferenceFps = computeInferenceFps()
    )
  }

  /**
   * Rate is intervals over span: 30 timestamps spanning 2900 ms give 29 / 2.9 = 10.0 per second.
   */
  private fun computeInferenceFps(): Double {
    if (inferenceTimestamps.size < 2) return 0.0
    val first = inferenceTimestamps.first()
    val last = inferenceTimestamps.last()
    // Guards against a clock that went backwards or equal stamps, which would otherwise give zero
    // or negative durations.
    if (last <= first) return 0.0
    val frames = inferenceTimestamps.size - 1
    val durationSeconds = (last - first) / 1000.0
    return if (durationSeconds <= 0.0) 0.0 else frames / durationSeconds
  }

  /**
   * With base 0, warm 1 and hot 3: status 0 gives 0, status 1 gives 1, statuses 2 to 5 give 3, and
   * anything else falls back to base.
   */
  private fun computeFrameSkip(status: Int): Int {
    val base = config.baseFrameSkip
    return when (status) {
      1 -> base + config.warmFrameSkip
      2, 3, 4, 5 -> base + config.hotFrameSkip
      else -> base
    }
  }

  /**
   * Any exception while building options or creating the recognizer is logged and turned into
   * null.
   */
  private fun buildRecognizer(context: Context): GestureRecognizer? {
    return try {
      val baseOptions = BaseOptions.builder()
        .setModelAssetPath(MODEL_PATH)
        .build()

      val optionsBuilder = GestureRecognizer.GestureRecognizerOptions.builder()
        .setBaseOptions(baseOptions)
        .setRunningMode(runningMode.toMediaPipeMode())
        .setNumHands(config.maximumHandCount)
        .setMinHandDetectionConfidence(config.minHandDetectionConfidence.toFloat())
        .setMinHandPresenceConfidence(config.minHandPresenceConfidence.toFloat())
        .setMinTrackingConfidence(config.minTrackingConfidence.toFloat())

      // Classifier options are set only when the config supplies them, otherwise the library
      // defaults apply.
      config.cannedGesturesClassifierOptions?.let { options ->
        optionsBuilder.setCannedGesturesClassifierOptions(options.toClassifierOptions())
      }

      config.customGesturesClassifierOptions?.let { options ->
        optionsBuilder.setCustomGesturesClassifierOptions(options.toClassifierOptions())
      }

      // Result and error listeners are attached only for live-stream mode, where results arrive
      // through onLiveStreamResult.
      if (runningMode == GestureRunningMode.LIVE_STREAM) {
        optionsBuilder.setResultListener { result, input ->
          onLiveStreamResult(result, input)
        }
        optionsBuilder.setErrorListener { error ->
          onLiveStreamError(error)
        }
      }

      GestureRecognizer.createFromOptions(context, optionsBuilder.build())
    } catch (e: Exception) {
      Log.e(TAG, "Failed to create recognizer: ${e.message}", e)
      null
    }
  }

  /**
   * Origin is the camera position; the viewing direction is the camera's negative z axis, hence
   * the negated zAxis.
   */
  private fun toRay(pose: Pose): GestureRay {
    val origin = GestureVector3(
      pose.translation[0].toDouble(),
      pose.translation[1].toDouble(),
      pose.translation[2].toDouble()
    )
    val forward = pose.zAxis
    return GestureRay(
      origin = origin,
      direction = GestureVector3(
        -forward[0].toDouble(),
        -forward[1].toDouble(),
        -forward[2].toDouble()
      )
    )
  }

  /**
   * Closes the image in finally, so the block's result or exception propagates only after the
   * image is released.
   */
  private fun <T> Image.useAndClose(block: (Image) -> T): T {
    try {
      return block(this)
    } finally {
      close()
    }
  }

  /**
   * YUV is repacked as NV21, compressed to JPEG at quality 80 and decoded back; decodeByteArray
   * returns null if the bytes cannot be decoded.
   */
  private fun convertToBitmap(image: Image): Bitmap? {
    if (image.format != ImageFormat.YUV_420_888) {
      return null
    }

    val nv21 = yuv420ToNv21(image)
    val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
    val outputStream = ByteArrayOutputStream()
    yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 80, outputStream)
    val jpegArray = outputStream.toByteArray()
    return BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.size)
  }

  /**
   * Builds NV21: the full Y plane, then V and U interleaved at half resolution, e.g. 640x480 gives
   * 307200 luma bytes plus 153600 chroma bytes, 460800 in total.
   */
  private fun yuv420ToNv21(image: Image): ByteArray {
    val yBuffer = image.planes[0].buffer.duplicate()
    val uBuffer = image.planes[1].buffer.duplicate()
    val vBuffer = image.planes[2].buffer.duplicate()

    val ySize = yBuffer.remaining()

    // Calculate correct NV21 buffer size: Y + (U + V planes subsampled)
    val nv21 = ByteArray(image.width * image.height * 3 / 2)

    // Copy Y plane (luma) row by row, so row padding past the width is skipped
    val yRowStride = image.planes[0].rowStride
    for (row in 0 until image.height) {
      // Rows start at multiples of the row stride, and the last row may end before a full stride,
      // hence the remaining-size clamp.
      val yRowStart = row * yRowStride
      if (yRowStart >= ySize) break
      yBuffer.position(yRowStart)
      yBuffer.get(nv21, row * image.width, Math.min(image.width, ySize - yRowStart))
    }

    // Copy and interleave V and U (chroma)
    val uRowStride = image.planes[1].rowStride
    val uPixelStride = image.planes[1].pixelStride
    val vRowStride = image.planes[2].rowStride
    // Chroma output starts right after the width*height luma bytes.
    var outputPos = image.width * image.height

    for (row in 0 until image.height / 2) {
      val uRowStart = row * uRowStride
      uBuffer.position(uRowStart)
      // The last chroma row can be shorter than the stride, so the bytes actually read are tracked
      // and used as bounds below.
      val uBytesRead = Math.min(uRowStride, uBuffer.remaining())
      val uBytes = ByteArray(uRowStride)
      uBuffer.get(uBytes, 0, uBytesRead)

      val vRowStart = row * vRowStride
      vBuffer.position(vRowStart)
      val vBytesRead = Math.min(vRowStride, vBuffer.remaining())
      val vBytes = ByteArray(vRowStride)
      vBuffer.get(vBytes, 0, vBytesRead)

      for (col in 0 until image.width / 2) {
        // The column is scaled by the pixel stride so interleaved planes skip the neighbouring
        // chroma bytes.
        val uvIndex = col * uPixelStride
        // NV21 stores V before U; when a sample is out of range both bytes get 0x80 instead.
        if (outputPos + 1 < nv21.size && uvIndex < vBytesRead && uvIndex < uBytesRead) {
          nv21[outputPos++] = vBytes[uvIndex]
          nv21[outputPos++] = uBytes[uvIndex]
        } else {
          if (outputPos + 1 >= nv21.size) {
            // Stops as soon as the output cannot hold another pair.
            return nv21
          }
          // Padding if U/V planes are smaller
          nv21[outputPos++] = 0x80.toByte()
          nv21[outputPos++] = 0x80.toByte()
        }
      }
    }
    return nv21
  }

  /**
   * Matches the result to camera state by its timestamp; results whose metadata was evicted or
   * never stored are dropped.
   */
  private fun onLiveStreamResult(result: GestureRecognizerResult?, @Suppress("UNUSED_PARAMETER") mpImage: MPImage) {
    if (result == null) return
    val timestampMs = result.timestampMs()
    val metadata = removeFrameMetadata(timestampMs) ?: return
    handleResult(
      result = result,
      timestampMs = timestampMs,
      trackingState = metadata.trackingState,
      cameraPose = metadata.cameraPose,
      sessionState = metadata.sessionState
    )
  }

  /**
   * Forwards recognizer errors as payloads with the fixed code "mediapipe_error" and the current
   * time.
   */
  private fun onLiveStreamError(error: RuntimeException) {
    val message = error.message ?: "Unknown MediaPipe error"
    errorEmitter(
      GestureErrorPayload(
        code = "mediapipe_error",
        message = message,
        timestampMs = System.currentTimeMillis()
      )
    )
  }

  private fun recordInference(timestampMs: Long) {
    inferenceTimestamps.addLast(timestampMs)
    // Keeps only the newest 30 entries, so the rate covers a sliding window.
    while (inferenceTimestamps.size > 30) {
      inferenceTimestamps.removeFirst()
    }
  }

  /**
   * Evicts the oldest entries once more than MAX_PENDING_FRAMES are waiting, so results arriving
   * later than that are discarded.
   */
  private fun storeFrameMetadata(timestampMs: Long, metadata: FrameMetadata) {
    synchronized(pendingLock) {
      pendingFrameMetadata[timestampMs] = metadata
      pendingFrameOrder.addLast(timestampMs)
      while (pendingFrameOrder.size > MAX_PENDING_FRAMES) {
        val oldest = pendingFrameOrder.removeFirst()
        pendingFrameMetadata.remove(oldest)
      }
    }
  }

  private fun removeFrameMetadata(timestampMs: Long): FrameMetadata? {
    synchronized(pendingLock) {
      // Removing from the deque is a linear scan, bounded by the cap of 8.
      pendingFrameOrder.remove(timestampMs)
      return pendingFrameMetadata.remove(timestampMs)
    }
  }

  private fun NormalizedLandmark.toPoint3D(): GesturePoint3D =
    GesturePoint3D(
      x = this.x().toDouble(),
      y = this.y().toDouble(),
      z = this.z().toDouble()
    )

  private fun Landmark.toPoint3D(): GesturePoint3D =
    GesturePoint3D(
      x = this.x().toDouble(),
      y = this.y().toDouble(),
      z = this.z().toDouble()
    )

  private fun normalizedLandmarksToPoints(points: List<NormalizedLandmark>): List<GesturePoint3D> =
    points.map { it.toPoint3D() }

  private fun worldLandmarksToPoints(points: List<Landmark>): List<GesturePoint3D> =
    points.map { it.toPoint3D() }

  /**
   * Last sighting time and confidence of an active gesture, used for the cooldown check and the
   * ENDED payload.
   */
  private data class ActiveGesture(
    val lastTimestamp: Long,
    val lastConfidence: Double
  )

  /**
   * Camera state captured at submission, kept until a live-stream result for that timestamp
   * arrives.
   */
  private data class FrameMetadata(
    val trackingState: TrackingState,
    val cameraPose: Pose,
    val sessionState: PIKDSessionState
  )

  /**
   * A null mode defaults to VIDEO, and LIVE_STREAM is also mapped to VIDEO.
   */
  private fun resolveRunningMode(mode: GestureRunningMode?): GestureRunningMode {
    val desired = mode ?: GestureRunningMode.VIDEO
    if (desired == GestureRunningMode.LIVE_STREAM) {
      Log.w(
        TAG,
        "Live stream mode not supported in current pipeline. Falling back to VIDEO."
      )
      return GestureRunningMode.VIDEO
    }
    return desired
  }

  private fun GestureRunningMode.toMediaPipeMode(): RunningMode =
    when (this) {
      GestureRunningMode.LIVE_STREAM -> RunningMode.LIVE_STREAM
      GestureRunningMode.IMAGE -> RunningMode.IMAGE
      GestureRunningMode.VIDEO -> RunningMode.VIDEO
    }

  /**
   * A negative maxResults and empty allow or deny lists are not applied, leaving the builder's
   * defaults.
   */
  private fun GestureClassifierOptions.toClassifierOptions(): ClassifierOptions {
    val builder = ClassifierOptions.builder()
    displayNamesLocale?.let { builder.setDisplayNamesLocale(it) }
    if (maxResults >= 0) {
      builder.setMaxResults(maxResults)
    }
    scoreThreshold?.let { builder.setScoreThreshold(it.toFloat()) }
    if (!categoryAllowlist.isNullOrEmpty()) {
      builder.setCategoryAllowlist(categoryAllowlist)
    }
    if (!categoryDenylist.isNullOrEmpty()) {
      builder.setCategoryDenylist(categoryDenylist)
    }
    return builder.build()
  }

  companion object {
    private const val TAG = "GestureDetection"
    /**
     * Shared by every manager instance, so frameId numbers events across instances, with one
     * increment per event.
     */
    private val frameCounter = AtomicLong(0)
    private const val MAX_PENDING_FRAMES = 8
  }
}
