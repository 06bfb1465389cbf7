/*
 * Checks that one queued hand produces a BEGAN gesture event and then, once the cooldown has
 * passed, an ENDED event. Events arrive asynchronously, so they go into a thread-safe list. Each
 * processed frame is followed by polling until the expected count is reached or five seconds pass.
 */
package com.seldetia.ar.core.gesture

import com.google.ar.core.Session
import com.google.mediapipe.tasks.vision.gesturerecognizer.GestureRecognizer
import com.seldetia.ar.PIKDSessionState
import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.models.GestureDetectionConfig
import com.seldetia.ar.models.GestureEventPayload
import com.seldetia.ar.models.GestureEventState
import com.seldetia.ar.models.GestureHandedness
import com.seldetia.ar.models.NormalizedGestureId
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureDetectionManagerTest {
    @Test
    fun queuedHandGivesBeganThenEndedAfterTheCooldown() {
        val app = freshWorld()
        val session = Session(app)
        val events = CopyOnWriteArrayList<GestureEventPayload>()
        // Detection is enabled with a 100 ms cooldown; the state lambda returns RUNNING, which
        // each payload carries as "running".
        val manager = GestureDetectionManager(
            app, GestureDetectionConfig(enabled = true, cooldownMs = 100),
            { PIKDSessionState.RUNNING }, { events += it }, {}
        )
        fun processUntil(count: Int) {
            manager.processFrame(session.update())
            // 5_000_000_000 ns is five seconds; the loop ends early as soon as count events exist.
            val deadline = System.nanoTime() + 5_000_000_000
            while (events.size < count && System.nanoTime() < deadline) Thread.sleep(10)
        }
        // Clearing first leaves only the open palm below in the recognizer queue.
        GestureRecognizer.clearQueuedHands()
        GestureRecognizer.queueHand("Open_Palm", handedness = "Left")
        processUntil(1)
        Thread.sleep(150) // past the cooldown on the wall clock the recognizer stamps frames with
        // The 150 ms gap is more than the 100 ms cooldown, so this frame produces ENDED rather
        // than a repeat of BEGAN.
        processUntil(2)
        manager.destroy()

        assertEquals(listOf(GestureEventState.BEGAN, GestureEventState.ENDED), events.map { it.state })
        assertEquals(NormalizedGestureId.OPEN_PALM, events[0].gestureId)
        assertEquals(GestureHandedness.LEFT, events[0].handedness)
        assertEquals("running", events[0].arSessionState)
    }
}
