/*
 * Checks that an interaction rule fires its reward only for its own gesture and at most once per
 * cooldown window. Every refused attempt is reported through the failure callback with a reason
 * string.
 */
package com.seldetia.ar.core.ar

import com.seldetia.ar.core.freshWorld
import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.InteractionRule
import com.seldetia.ar.models.Reward
import com.seldetia.ar.models.RewardType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InteractionManagerTest {
    @Test
    fun ruleAcceptsItsGestureOncePerCooldown() {
        freshWorld()
        val events = mutableListOf<String>()
        val manager = InteractionManager()
        manager.delegate = object : InteractionManagerDelegateAdapter() {
            override fun interactionManagerDidTriggerInteraction(manager: InteractionManager, anchorId: String, gesture: GestureType, reward: Reward) {
                events += "${gesture.name} ${reward.points}"
            }
            override fun interactionManagerDidFailInteraction(manager: InteractionManager, anchorId: String, reason: String) {
                events += reason
            }
        }
        val reward = Reward(type = RewardType.POINTS, points = 10, name = "Coin", description = "a coin")
        // The one-second cooldown refuses the second tap, which comes right after the first, and
        // accepts the tap that follows the one-second sleep.
        manager.registerInteractionRule("coin", InteractionRule(GestureType.TAP, reward, cooldownSeconds = 1))
        manager.handleNodeTap("coin")
        // A move is not the rule's TAP gesture, so it fails with "Wrong gesture" and does not
        // start a cooldown that would change the next result.
        manager.handleNodeMoved("coin")
        manager.handleNodeTap("coin")
        Thread.sleep(1000) // the cooldown runs on the wall clock
        manager.handleNodeTap("coin")
        // An anchor with no registered rule still triggers, reported with a zero-point reward, as
        // the last expected event shows.
        manager.handleNodeTap("tree")
        assertEquals(listOf("TAP 10", "Wrong gesture", "On cooldown", "TAP 10", "TAP 0"), events)
    }
}
