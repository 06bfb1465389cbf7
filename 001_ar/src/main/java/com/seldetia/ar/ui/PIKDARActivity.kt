/*
 * Hosts the AR scene view and drives two overlay texts, a coaching prompt and a tap instruction,
 * from the SDK's surface-detection flag, loaded assets and per-frame tracking state. Each frame
 * from the scene view goes to updateCoaching, which posts its view changes to the main looper. The
 * planesDetected latch is shared between those posts, so the placement prompt is shown once per
 * tracking run. The renderer is created in onCreate and onResume and destroyed in onPause, and
 * cleanup runs on close and on destroy.
 */
package com.seldetia.ar.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.TrackingState
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.R
import com.seldetia.ar.models.CoachingOverlayPrompts
import com.seldetia.ar.models.PIKDAsset

class PIKDARActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts the activity with a plain intent and no extras; assets and prompts are read from
         * PIKDARSDK once the activity is running.
         */
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, PIKDARActivity::class.java))
        }
    }

    private lateinit var sceneView: PIKDARSceneView
    private lateinit var coachingText: TextView
    private lateinit var closeButton: ImageButton
    private lateinit var tapInstruction: TextView

    /**
     * Read from the SDK on every access, so the current prompts are used at each coaching update.
     */
    private val coachingPrompts: CoachingOverlayPrompts
        get() = PIKDARSDK.getCoachingOverlayPrompts()

    /**
     * True once plane updates have been seen during the current tracking run; reset whenever
     * tracking is lost.
     */
    private var planesDetected = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by asset id, so assets with duplicate ids keep only the last one.
     */
    private val loadedAssets = mutableMapOf<String, PIKDAsset>()
    private var currentAssetId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pikd_ar)

        sceneView = findViewById(R.id.ar_surface_view)
        coachingText = findViewById(R.id.coaching_text)
        closeButton = findViewById(R.id.close_button)
        tapInstruction = findViewById(R.id.tap_instruction)

        if (!PIKDARSDK.isSurfaceDetectionEnabled()) {
            coachingText.visibility = View.GONE
            tapInstruction.visibility = View.GONE
        } else {
            coachingText.text = coachingPrompts.tracking
        }

        closeButton.setOnClickListener {
            sceneView.cleanup()
            finish()
        }

        sceneView.setFrameCallback { frame ->
            updateCoaching(frame)
        }
        sceneView.setSessionCallbacks(
            onStarted = {
            },
            onFailed = { throwable ->
                showError(throwable.localizedMessage ?: "Failed to start AR session")
            }
        )

        // Runs after the block above, so with no assets the load message is shown even when
        // surface detection is off.
        loadAvailableAssets()
        sceneView.ensureRenderer()
    }

    private fun loadAvailableAssets() {
        loadedAssets.clear()

        val assets = PIKDARSDK.getLoadedAssets()
        assets.forEach { loadedAssets[it.id] = it }
        // The last asset in the SDK list becomes current; an empty list leaves it null.
        currentAssetId = assets.lastOrNull()?.id

        if (currentAssetId == null) {
            tapInstruction.visibility = View.VISIBLE
            tapInstruction.text = "Load an asset before opening AR."
        } else if (!PIKDARSDK.isSurfaceDetectionEnabled()) {
            tapInstruction.visibility = View.GONE
        } else {
            tapInstruction.visibility = View.VISIBLE
            tapInstruction.text = coachingPrompts.placementReady
        }
    }

    private fun updateCoaching(frame: Frame) {
        if (!PIKDARSDK.isSurfaceDetectionEnabled()) {
            mainHandler.post {
                coachingText.visibility = View.GONE
                tapInstruction.visibility = View.GONE
            }
            return
        }

        val trackingState = frame.camera.trackingState
        // Only planes updated in this frame count, so a quiet frame does not clear an earlier
        // detection.
        val planes = frame.getUpdatedTrackables(Plane::class.java)
        val hasUpdatedPlanes = planes.isNotEmpty()
        // Stops before posting once the overlay is detached, so no UI work is queued after
        // teardown.
        if (!coachingText.isAttachedToWindow) {
            return
        }

        mainHandler.post {
            when {
                // Losing tracking resets the latch, so the placement prompt returns once planes
                // update again.
                trackingState != TrackingState.TRACKING -> {
                    coachingText.visibility = View.VISIBLE
                    coachingText.text = coachingPrompts.tracking
                    tapInstruction.visibility = View.GONE
                    planesDetected = false
                }
                // Fires only on the first frame with plane updates; later frames leave the overlay
                // unchanged until tracking drops.
                !planesDetected && hasUpdatedPlanes -> {
                    planesDetected = true
                    coachingText.visibility = View.GONE
                    tapInstruction.visibility = View.VISIBLE
                    tapInstruction.text = coachingPrompts.placementReady
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        sceneView.ensureRenderer()
    }

    override fun onPause() {
        super.onPause()
        // Paired with ensureRenderer in onResume, which rebuilds the renderer destroyed here.
        sceneView.destroyRenderer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the close button this is the second cleanup call, since that handler already
        // cleaned up before finish.
        sceneView.cleanup()
    }

    private fun showError(message: String) {
        coachingText.text = message
        coachingText.visibility = View.VISIBLE
        tapInstruction.visibility = View.GONE
    }
}
