package com.seldetia.ar.example

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.ar.core.SimulatedDevice
import com.seldetia.ar.R
import com.seldetia.ar.ui.PIKDARActivity
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Runs the example app on Robolectric's simulated phone (and the simulated AR device of stubs/):
 * opens ExampleActivity with the camera permission granted, follows it into the AR screen, lets a
 * few seconds of frames run, and prints what the app and the AR screen show.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    @Test
    fun runExample() {
        val printed = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) { console.write(b); printed.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { console.write(b, off, len); printed.write(b, off, len) }
        }, true))
        try {
            // The simulated device's world (README, "Change the simulated world"): change it here.
            SimulatedDevice.reset()
            // Frames come only as the launcher runs the clock: an unpaused Choreographer would advance
            // it by itself on every frame the scene asks for, without end.
            ShadowChoreographer.setPaused(true)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            val host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
            // The model is copied on an IO thread: run the main looper until the app opens the AR screen.
            var waitedMs = 0
            while (shadowOf(host.get()).peekNextStartedActivity() == null && waitedMs < 30_000) { run(100); waitedMs += 100 }
            val intent = shadowOf(host.get()).nextStartedActivity
            assertTrue("the app opened no AR screen", intent?.component?.className == PIKDARActivity::class.java.name)

            val ar = Robolectric.buildActivity(PIKDARActivity::class.java, intent).setup()
            println("[launcher] AR screen open; running 3 s of frames")
            run(3_000)

            val status = host.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
            println("[app screen] ${status.text}")
            for (id in listOf(R.id.coaching_text, R.id.tap_instruction)) {
                val view = ar.get().findViewById<TextView>(id)
                if (view.visibility == View.VISIBLE) println("[AR screen] ${ar.get().resources.getResourceEntryName(id)}: ${view.text}")
            }
        } finally {
            System.setOut(console)
        }

        val out = printed.toString()
        for (expected in listOf(
            "[delegate] didStartSession",
            "[delegate] didLoadAsset id=box",
            "[delegate] didUpdateStableSurfaceDetectionState detected=true",
            "[delegate] didPlaceAssetOnSurface id=box",
            "[app screen] Model 'box' placed on the surface",
            "[AR screen] tap_instruction: ",
        )) {
            assertTrue("the example did not print \"$expected\"", out.contains(expected))
        }
    }

    /** Runs the simulated phone for [ms] of its clock, in 16 ms frames (letting other threads hand work back). */
    private fun run(ms: Long) {
        repeat((ms / 16).toInt()) {
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
    }
}
