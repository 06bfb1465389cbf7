package com.seldetia.ar

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.services.glbWithAnimations
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** destroy() ends the SDK's scope for good, so this test runs in a sandbox of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.seldetia.ar.teardown"])
class PIKDARSDKTeardownTest {
    @Test
    fun destroyStopsTheSessionAndDestroysTheManagers() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(PIKDSessionState.NOT_INITIALIZED, PIKDARSDK.getSessionState())
        PIKDARSDK.initialize(app, PIKDConfig(userId = "u", apiBaseURL = "https://api.example.com", authToken = "t"))
        val file = File(app.filesDir, "robot.glb").apply { writeBytes(glbWithAnimations()) }
        val loaded = java.util.concurrent.atomic.AtomicBoolean()
        PIKDARSDK.loadAsset(Uri.fromFile(file), "robot") { loaded.set(it.isSuccess) }
        while (!loaded.get()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        PIKDARSDK.startARSession(Robolectric.buildActivity(Activity::class.java).setup().get())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PIKDSessionState.RUNNING, PIKDARSDK.getSessionState())
        PIKDARSDK.destroy()
        assertEquals(PIKDSessionState.STOPPED, PIKDARSDK.getSessionState())
        assertTrue(PIKDARSDK.getLoadedAssets().isEmpty())
        assertTrue(PIKDARSDK.sceneGraphController.renderables.isEmpty())
    }
}
