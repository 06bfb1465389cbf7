/*
 * Exercises HandRolledPhysicsRuntime with fixed 16 ms ticks. Bodies are registered with a config,
 * position, rotation quaternion and half extents, moved forward by tick, and read back through
 * their pose and state. Before each test the runtime is started, a contact listener is attached
 * and a 4 by 4 ground plane is placed at the origin. The tests then check falling and resting,
 * impulses, a collision between two bodies, and the no-op results for static, unknown and stopped
 * cases.
 */
package com.seldetia.ar.physics

import com.seldetia.ar.models.PhysicsConfig
import com.seldetia.ar.models.PhysicsType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandRolledPhysicsRuntimeTest {
    private val runtime = HandRolledPhysicsRuntime()
    private val contacts = mutableListOf<PhysicsContact>()
    /**
     * Identity rotation, with w as the last component.
     */
    private val identity = floatArrayOf(0f, 0f, 0f, 1f)
    /**
     * Half extents of 0.1 m make every test box 0.2 m on a side.
     */
    private val half = floatArrayOf(0.1f, 0.1f, 0.1f)

    @Before
    fun setUp() {
        runtime.start()
        runtime.setContactListener { contacts += it }
        // Contacts against this plane name it "floor", the bodyB the first test expects.
        runtime.placeGroundPlane("floor", floatArrayOf(0f, 0f, 0f), identity, floatArrayOf(4f, 4f))
    }

    /**
     * 60 ticks per requested second at 16 ms each, so run(3f) is 180 ticks, or 2.88 s of simulated
     * time.
     */
    private fun run(seconds: Float) = repeat((seconds * 60).toInt()) { runtime.tick(16) }

    @Test
    fun bodyFallsOntoGroundReportsContactAndComesToRest() {
        runtime.registerBody("box", PhysicsConfig(type = PhysicsType.DYNAMIC), floatArrayOf(0f, 1f, 0f), identity, half)
        run(3f)
        val state = runtime.getBodyState("box")!!
        // At rest the box center sits one half height, 0.1 m, above the floor at y = 0, within
        // 0.02 m.
        assertEquals(0.1f, state.position[1], 0.02f)
        assertTrue("a body resting on the floor falls asleep", state.isSleeping)
        assertTrue(contacts.isNotEmpty() && contacts.all { it.bodyA == "box" && it.bodyB == "floor" })
    }

    @Test
    fun impulseWakesAndMovesBodyButNotStaticOnes() {
        // Starting at y = 0.1 puts the box bottom on the floor; the static wall sits 1 m away
        // along x.
        runtime.registerBody("box", PhysicsConfig(type = PhysicsType.DYNAMIC), floatArrayOf(0f, 0.1f, 0f), identity, half)
        runtime.registerBody("wall", PhysicsConfig(type = PhysicsType.STATIC), floatArrayOf(1f, 0.1f, 0f), identity, half)
        run(1f)
        // After a second of ticks the box may be asleep; the impulse must still take effect, since
        // one more tick shows it moving along positive x.
        assertTrue(runtime.applyImpulse("box", floatArrayOf(1f, 0f, 0f), 1f) is PhysicsResult.Success)
        runtime.tick(16)
        assertTrue(runtime.getCurrentPose("box")!!.position[0] > 0f)
        // A static body refuses the impulse with InstanceNotDynamic instead of Success.
        assertEquals(PhysicsResult.noOp(NoOpReason.InstanceNotDynamic), runtime.applyImpulse("wall", floatArrayOf(1f, 0f, 0f), 1f))
        assertFalse("the runtime never simulates a static body", runtime.getBodyState("wall")!!.isTracked)
        // An id that was never registered gives InstanceNotFound.
        assertEquals(PhysicsResult.noOp(NoOpReason.InstanceNotFound), runtime.applyImpulse("ghost", floatArrayOf(1f, 0f, 0f), 1f))
    }

    @Test
    fun bodiesCollideWithEachOtherOnce() {
        // Zero friction keeps the floor from slowing the slide of a before it reaches b.
        runtime.registerBody("a", PhysicsConfig(type = PhysicsType.DYNAMIC, friction = 0f), floatArrayOf(0f, 0.1f, 0f), identity, half)
        runtime.registerBody("b", PhysicsConfig(type = PhysicsType.DYNAMIC, friction = 0f), floatArrayOf(0.5f, 0.1f, 0f), identity, half)
        // The centers are 0.5 m apart and each box is 0.1 m wide on either side, so a at 2 m/s
        // closes the 0.3 m gap in about 0.15 s, roughly ten ticks.
        runtime.setVelocity("a", floatArrayOf(2f, 0f, 0f), floatArrayOf(0f, 0f, 0f))
        run(1f)
        // Exactly one a-b contact in either order, so a touch that lasts several ticks is not
        // reported again.
        assertEquals(1, contacts.count { setOf(it.bodyA, it.bodyB) == setOf("a", "b") })
        assertTrue("b was pushed", runtime.getCurrentPose("b")!!.position[0] > 0.5f)
    }

    @Test
    fun stoppedRuntimeIgnoresBodies() {
        // Once stopped, registering a body gives SessionNotRunning instead of adding it.
        runtime.stop()
        assertEquals(
            PhysicsResult.noOp(NoOpReason.SessionNotRunning),
            runtime.registerBody("box", PhysicsConfig(type = PhysicsType.DYNAMIC), floatArrayOf(0f, 1f, 0f), identity, half)
        )
    }
}
