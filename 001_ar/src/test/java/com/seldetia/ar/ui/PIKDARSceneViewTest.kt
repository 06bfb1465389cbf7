/*
 * Tests PIKDARSceneView hosted in a plain ComponentActivity. A renderer exists only after the view
 * is laid out. Each frame then reaches the SDK and the current frame callback. Placement through
 * the SDK shows up in the shared events list, and a later tap is checked against the interaction
 * rules. hostScene does the common setup: it attaches the view, starts the AR session and waits
 * for the renderer.
 */
package com.seldetia.ar.ui

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.core.idleMain
import com.seldetia.ar.core.testConfig
import com.seldetia.ar.models.AndroidPlacementConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PIKDARSceneViewTest {
    @After
    fun tearDown() = closeActivities()

    private lateinit var sceneView: PIKDARSceneView

    /** A plain host activity whose layout holds the scene view; the AR session is started and running. */
    private fun hostScene(): ComponentActivity {
        val activity = launch(ComponentActivity::class.java)
        sceneView = PIKDARSceneView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(sceneView) })
        PIKDARSDK.startARSession(activity)
        // ensureRenderer returns false before layout, as the first test shows, so waitFor covers a
        // renderer that appears later.
        sceneView.ensureRenderer()
        waitFor { sceneView.hasRenderer() }
        return activity
    }

    @Test
    fun rendererComesAfterLayoutAndFramesReachSdkAndCallback() {
        freshSdk()
        val activity = launch(ComponentActivity::class.java)
        sceneView = PIKDARSceneView(activity)
        var frames = 0
        sceneView.setFrameCallback { frames++ }
        // Before the view is in a layout, ensureRenderer returns false and no renderer exists.
        assertFalse(sceneView.ensureRenderer())
        assertFalse(sceneView.hasRenderer())
        activity.setContentView(FrameLayout(activity).apply { addView(sceneView) })
        PIKDARSDK.startARSession(activity)
        waitFor { frames > 3 }
        assertTrue(sceneView.hasRenderer())
        // A ray from the screen center can be cast through the SDK, which shows frames reach the
        // SDK and not only the callback.
        assertNotNull(PIKDARSDK.screenToWorldRay(sceneView.width / 2f, sceneView.height / 2f).getOrThrow())

        var later = 0
        // Setting a new callback replaces the old one: frames keeps its value while later counts
        // past three.
        sceneView.setFrameCallback { later++ }
        val before = frames
        waitFor { later > 3 }
        assertEquals(before, frames)
    }

    @Test
    fun placeAssetOnSurfaceEndsWhenTheModelNodeIsReadyAndATapReachesTheInteractionRules() {
        loadBox(freshSdk())
        hostScene()
        idleMain(700)
        var placed: Result<Unit>? = null
        // The result comes only once the model node is ready, so the success is checked after the
        // "placed box" event.
        PIKDARSDK.placeAssetOnSurface("box") { placed = it }
        waitFor { "placed box" in events }
        assertTrue(placed!!.isSuccess)

        // A center tap hits the placed box and reaches its interaction rules, logged as a
        // successful TAP.
        tap(sceneView, sceneView.width / 2f, sceneView.height / 2f)
        assertEquals(listOf("placed box", "interaction box TAP true"), events)
    }

    @Test
    fun tapOnTheFloorPlacesWhenTapToPlaceIsArmed() {
        // With instant placement fallback off, placeAssetOnSurface succeeds without placing
        // anything: it arms tap-to-place, so events stay empty.
        loadBox(freshSdk(testConfig.copy(androidPlacement = AndroidPlacementConfig(enableInstantPlacementFallback = false))))
        hostScene()
        var placed: Result<Unit>? = null
        PIKDARSDK.placeAssetOnSurface("box") { placed = it }
        waitFor { placed != null }
        assertTrue(placed!!.isSuccess)
        assertEquals(emptyList<String>(), events)

        idleMain(700)
        // The tap at 60% of the height, below center, comes after 700 ms of idling and lands on
        // the floor, which places the box.
        tap(sceneView, sceneView.width / 2f, sceneView.height * 0.6f)
        waitFor { "placed box" in events }
    }
}
