/*
 * Drives the SDK in a fixed order: set the delegate, initialize, then start at once when
 * validateSessionPermissions returns null, or ask for camera and fine location first. startAr
 * nests callbacks, so the session starts only after the bundled model has loaded, and the AR
 * screen opens only after the session has started. Placement comes from the delegate, not from
 * startAr: the first ready report asks for it once. Each status line goes both to the on-screen
 * TextView and to standard output, where the launcher test checks for the printed lines.
 */
package com.seldetia.ar.example

import android.Manifest
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.seldetia.ar.PIKDARDelegate
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.ui.PIKDARActivity

/**
 * The host's part: initialize the SDK, listen to it, load the bundled model, start the AR session,
 * open the AR screen, and place the model once a surface is ready for it.
 */
class ExampleActivity : AppCompatActivity() {

    companion object {
        /** The placeholder model in src/main/assets (a unit box). */
        const val MODEL_FILE = "box.glb"
        const val MODEL_ID = "box"
    }

    private lateinit var status: TextView
    /**
     * Set on the first ready report and never reset, so placeAssetOnSurface is asked for at most
     * once per activity, even if readiness is lost and regained.
     */
    private var placementRequested = false

    /**
     * Registered as a field so it exists before the activity starts; the callback runs startAr
     * whatever the user granted or denied.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startAr() }

    private val delegate = object : PIKDARDelegate {
        override fun didInitialize() = log("didInitialize")
        override fun didStartSession() = log("didStartSession")
        override fun sessionDidStart() = log("sessionDidStart")
        override fun didLoadAsset(asset: PIKDAsset) = log("didLoadAsset id=${asset.id} file=${asset.localUrl}")
        override fun didFailToLoadAsset(assetId: String, error: PIKDError) = log("didFailToLoadAsset id=$assetId: ${error.message}")
        override fun didUpdateSurfaceDetectionState(isDetected: Boolean) = log("didUpdateSurfaceDetectionState detected=$isDetected")
        override fun didUpdateStableSurfaceDetectionState(
            isDetected: Boolean, rawIsDetected: Boolean, horizontalTrackingCount: Int, reason: String, holdMs: Long,
        ) = log("didUpdateStableSurfaceDetectionState detected=$isDetected planes=$horizontalTrackingCount reason=$reason")
        override fun didUpdatePlacementReadyState(
            isReady: Boolean, rawIsReady: Boolean, horizontalTrackingCount: Int, reason: String, holdMs: Long,
        ) {
            // Every ready change is logged, including drops back to not ready, and only the first
            // true one leads to placement.
            log("didUpdatePlacementReadyState ready=$isReady")
            if (isReady && !placementRequested) {
                placementRequested = true
                PIKDARSDK.placeAssetOnSurface(MODEL_ID) { result ->
                    show("placeAssetOnSurface: ${result.fold({ "ok" }, { it.message })}")
                }
            }
        }
        override fun didPlaceAssetOnSurface(assetId: String) {
            log("didPlaceAssetOnSurface id=$assetId")
            show("Model '$assetId' placed on the surface")
        }
        override fun didEncounterError(error: PIKDError) = log("didEncounterError: ${error.message}")
        override fun didFailWithError(error: Throwable) = log("didFailWithError: ${error.message}")

        // The "[delegate]" prefix is what the launcher test searches standard output for.
        private fun log(line: String) = println("[delegate] $line")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { setPadding(48, 48, 48, 48) }
        setContentView(status)

        // The delegate is set before initialize, so any report that initialize makes can reach it.
        PIKDARSDK.delegate = delegate
        // No server is contacted by this example; the config only has to be well-formed.
        PIKDARSDK.initialize(
            this,
            PIKDConfig(userId = "demo-user", apiBaseURL = "https://example.invalid", authToken = "demo-token"),
        )
        show("PIKD AR SDK ${PIKDARSDK.VERSION} initialized")

        // A null result counts as nothing missing, and startAr runs without asking.
        if (PIKDARSDK.validateSessionPermissions(this) == null) {
            startAr()
        } else {
            permissions.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    /** Loads the bundled model, then starts the AR session, then opens the AR screen. */
    private fun startAr() {
        // Each step starts inside the previous step's success branch, so any failure stops the
        // chain and shows only its own message.
        PIKDARSDK.loadAssetFromBundle(MODEL_FILE, MODEL_ID) { loaded ->
            loaded.fold(
                onSuccess = {
                    show("Model '${it.id}' loaded; starting the AR session")
                    PIKDARSDK.startARSession(this) { started ->
                        started.fold(
                            onSuccess = {
                                show("AR session running; opening the AR screen")
                                PIKDARActivity.launch(this)
                            },
                            onFailure = { show("AR session failed: ${it.message}") },
                        )
                    }
                },
                onFailure = { show("Model failed to load: ${it.message}") },
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if it is still this activity's delegate, so a delegate set later by other
        // code is kept; the SDK object outlives this activity.
        if (PIKDARSDK.delegate === delegate) PIKDARSDK.delegate = null
    }

    /**
     * Each call replaces the text on screen, so only the latest status stays visible, while
     * standard output keeps them all.
     */
    private fun show(text: String) {
        status.text = text
        println("[app] $text")
    }
}
