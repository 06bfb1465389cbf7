/*
 * UI tests for PIKDARActivity. Once the scene view has a renderer, the coaching text and the tap
 * instruction follow the simulated tracking state. With no asset loaded, the activity shows a load
 * prompt and its close button finishes it. Open activities are closed after each test.
 */
package com.seldetia.ar.ui

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.ar.core.SimulatedDevice
import com.google.ar.core.TrackingState
import com.seldetia.ar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PIKDARActivityTest {
    @After
    fun tearDown() = closeActivities()

    @Test
    fun coachingUntilPlanesUpdateThenTapInstruction() {
        loadBox(freshSdk())
        // Tracking starts PAUSED, so the coaching message shows first.
        SimulatedDevice.trackingState = TrackingState.PAUSED
        val activity = launch(PIKDARActivity::class.java)
        val coaching = activity.findViewById<TextView>(R.id.coaching_text)
        val instruction = activity.findViewById<TextView>(R.id.tap_instruction)
        // The views change only once the scene view is rendering, so the test waits for the
        // renderer before checking them.
        waitFor { activity.findViewById<PIKDARSceneView>(R.id.ar_surface_view).hasRenderer() }
        // While tracking is paused the tap instruction is hidden and coaching is shown in its
        // place.
        waitFor { instruction.visibility == View.GONE }
        assertEquals(View.VISIBLE, coaching.visibility)
        assertEquals("Move device to start tracking", coaching.text.toString())

        // Switching to TRACKING swaps the two: coaching hides and the tap instruction appears.
        SimulatedDevice.trackingState = TrackingState.TRACKING
        waitFor { coaching.visibility == View.GONE }
        assertEquals(View.VISIBLE, instruction.visibility)
        assertEquals("Tap to place object", instruction.text.toString())
    }

    @Test
    fun withoutAssetsAsksForOneAndCloseFinishes() {
        // freshSdk without loadBox leaves no asset loaded, which brings up the prompt in place of
        // the tap instruction.
        freshSdk()
        val activity = launch(PIKDARActivity::class.java)
        val instruction = activity.findViewById<TextView>(R.id.tap_instruction)
        assertEquals(View.VISIBLE, instruction.visibility)
        assertEquals("Load an asset before opening AR.", instruction.text.toString())

        // The close button ends the activity.
        activity.findViewById<ImageButton>(R.id.close_button).performClick()
        assertTrue(activity.isFinishing)
    }
}
