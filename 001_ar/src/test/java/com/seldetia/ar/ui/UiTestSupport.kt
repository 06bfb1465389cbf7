package com.seldetia.ar.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.seldetia.ar.PIKDARDelegate
import com.seldetia.ar.PIKDARSDK
import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.core.idleMain
import com.seldetia.ar.core.testConfig
import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.PIKDConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** What the delegate heard, one line per call the ui tests look at. */
val events = mutableListOf<String>()

/**
 * Default simulated world, camera granted, SDK initialized with an empty scene and no assets.
 * Frames come only as the test runs the clock: the scene asks for a frame on every frame, and an
 * unpaused Choreographer would advance the clock by itself, without end.
 */
fun freshSdk(config: PIKDConfig = testConfig): Application {
    ShadowChoreographer.setPaused(true)
    val app = freshWorld()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    events.clear()
    PIKDARSDK.delegate = object : PIKDARDelegate {
        override fun didPlaceAssetOnSurface(assetId: String) { events += "placed $assetId" }
        override fun didTriggerInteraction(anchorId: String, gesture: GestureType, success: Boolean) { events += "interaction $anchorId $gesture $success" }
    }
    PIKDARSDK.initialize(app, config)
    PIKDARSDK.stopARSession()
    PIKDARSDK.clearAssetCache()
    PIKDARSDK.initialize(app, config)
    return app
}

/** Loads a 0.4 m box model (a GLB holding only its JSON) as asset [id]. */
fun loadBox(app: Application, id: String = "box") {
    var json = """{"asset":{"version":"2.0"},"meshes":[{"primitives":[{"attributes":{"POSITION":0}}]}],""" +
        """"accessors":[{"type":"VEC3","componentType":5126,"count":8,"min":[-0.2,0,-0.2],"max":[0.2,0.4,0.2]}]}"""
    while (json.length % 4 != 0) json += " "
    val glb = ByteBuffer.allocate(20 + json.length).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(0x46546C67).putInt(2).putInt(20 + json.length)
        .putInt(json.length).putInt(0x4E4F534A).put(json.toByteArray()).array()
    val file = File(app.filesDir, "$id.glb").apply { writeBytes(glb) }
    var result: Result<*>? = null
    PIKDARSDK.loadAsset(Uri.fromFile(file), id) { result = it }
    waitFor { result != null }
    result!!.getOrThrow()
}

/** Runs frames (16 ms of main looper each) until [done], for at most [ms]. */
fun waitFor(ms: Long = 5_000, done: () -> Boolean) {
    var left = ms
    while (!done() && left > 0) { idleMain(16); Thread.sleep(1); left -= 16 }
    assertTrue("condition not reached in ${ms} ms", done())
}

/** A single tap at ([x], [y]) on [view], confirmed once the double-tap timeout has passed. */
fun tap(view: View, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0))
    idleMain(400)
}

private val launched = mutableListOf<ActivityController<*>>()

/** Builds and shows [type]; [closeActivities] takes it down again. */
fun <T : Activity> launch(type: Class<T>): T = Robolectric.buildActivity(type).also { launched += it }.setup().get()

/**
 * Destroys the activities and lets their scenes wind down, so that no Compose work is left queued
 * on the main looper when Robolectric resets it for the next test (Compose's main-thread dispatcher
 * outlives a test and would wait forever for a dropped message).
 */
fun closeActivities() {
    launched.forEach { it.pause().stop().destroy() }
    launched.clear()
    idleMain(100)
}
