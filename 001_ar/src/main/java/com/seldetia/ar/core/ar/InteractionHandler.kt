package com.seldetia.ar.core.ar

import com.seldetia.ar.models.InteractionRule
import java.util.Date

/**
 * Internal handler for an interaction rule
 */
internal class InteractionHandler(
    val anchorId: String,
    val rule: InteractionRule
) {
    var interactionCount: Int = 0

    private var lastInteractionTime: Date? = null

    /**
     * Check if interaction is on cooldown
     */
    fun isOnCooldown(): Boolean {
        // Elapsed time is truncated to whole seconds, so with a 5-second cooldown a repeat at 5.9
        // seconds still counts as 4 and is rejected.
        lastInteractionTime?.let { lastTime ->
            val elapsed = (System.currentTimeMillis() - lastTime.time) / 1000
            return elapsed < rule.cooldownSeconds
        }
        return false
    }

    /**
     * Record a successful interaction
     */
    fun recordInteraction() {
        // Only successful interactions are counted; rejected attempts leave the count and cooldown
        // start unchanged.
        interactionCount++
        lastInteractionTime = Date()
    }
}
