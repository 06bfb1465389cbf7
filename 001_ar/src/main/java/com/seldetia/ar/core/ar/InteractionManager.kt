/*
 * Routes gesture events from AR nodes through per-anchor rules and reports each outcome to a
 * single delegate. Each public gesture method runs triggerInteraction first and only then tells
 * the delegate the gesture was seen, so the success or failure callback always arrives before the
 * detection notice; a pinch also reports its scale before either. Rules live in a map with one
 * handler per anchor id, and triggerInteraction checks gesture match, cooldown and the optional
 * cap in that order before counting a success. Anchors with no rule get a success callback with a
 * zero-point reward named after the gesture.
 */
package com.seldetia.ar.core.ar

import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.InteractionRule
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.Reward
import com.seldetia.ar.models.RewardType
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages interactions with AR nodes
 */
class InteractionManager {

    /**
     * Keyed by anchor id, at most one handler per anchor; each handler carries the count and
     * last-success time that triggerInteraction checks.
     */
    private val interactionHandlers = ConcurrentHashMap<String, InteractionHandler>()
    /**
     * Every callback goes through this nullable reference, so with it unset, gestures are still
     * counted against rules but no one is told.
     */
    var delegate: InteractionManagerDelegate? = null

    /**
     * Configure manager with PIKD configuration
     */
    fun configure(config: PIKDConfig) {
    }

    /**
     * Register an interaction rule for an anchor
     */
    fun registerInteractionRule(anchorId: String, rule: InteractionRule) {
        // Registering again for the same anchor builds a fresh handler, so its interaction count
        // and cooldown start over.
        interactionHandlers[anchorId] = InteractionHandler(anchorId, rule)
    }

    /**
     * Unregister interaction for an anchor
     */
    fun unregisterInteraction(anchorId: String) {
        // After removal the anchor is not blocked; it falls back to the default-reward path in
        // triggerInteraction.
        interactionHandlers.remove(anchorId)
    }

    /**
     * Unregister interactions for an anchor
     */
    fun unregisterInteractions(anchorId: String) {
        // Has the same effect as unregisterInteraction.
        unregisterInteraction(anchorId)
    }

    /**
     * Reset manager
     */
    fun reset() {
        // Unlike destroy, this keeps the delegate, so the manager stays usable with every anchor
        // on the default-reward path.
        interactionHandlers.clear()
    }

    /**
     * Destroy manager and cleanup resources
     */
    fun destroy() {
        interactionHandlers.clear()
        // Dropping the delegate silences all later callbacks, though the gesture methods still
        // run.
        delegate = null
        android.util.Log.d("InteractionManager", "Interaction manager destroyed")
    }

    /**
     * Handle node gesture
     */
    fun handleNodeTap(anchorId: String) {
        android.util.Log.d("InteractionManager", "[INTERACTION] handleNodeTap called for anchorId: $anchorId")
        // The outcome callback fires inside this call, before the detection notice below.
        triggerInteraction(GestureType.TAP, anchorId)

        // Notify delegate of gesture detection
        android.util.Log.d("InteractionManager", "[INTERACTION] Notifying delegate of TAP gesture for anchorId: $anchorId")
        delegate?.interactionManagerDidDetectGesture(this, GestureType.TAP, anchorId)
    }

    /**
     * Handle node dragging
     */
    fun handleNodeMoved(anchorId: String) {
        triggerInteraction(GestureType.DRAG, anchorId)
        delegate?.interactionManagerDidDetectGesture(this, GestureType.DRAG, anchorId)
    }

    /**
     * Handle node scaling from pinch
     */
    fun handleNodeScaleChanged(anchorId: String, uniformScale: Float) {
        // The single pinch factor is expanded to one value per axis, for example 1.5 becomes [1.5,
        // 1.5, 1.5].
        val scale = floatArrayOf(uniformScale, uniformScale, uniformScale)
        // Scale is reported before the rule check, so the delegate receives it even when the pinch
        // then fails its rule.
        delegate?.interactionManagerDidUpdateScale(this, anchorId, scale)

        // Detect pinch gesture
        triggerInteraction(GestureType.PINCH, anchorId)
        delegate?.interactionManagerDidDetectGesture(this, GestureType.PINCH, anchorId)
    }

    /**
     * Trigger interaction (core logic)
     */
    private fun triggerInteraction(
        gesture: GestureType,
        anchorId: String,
        reward: Reward? = null
    ) {
        android.util.Log.d("InteractionManager", "[INTERACTION] triggerInteraction called - gesture: ${gesture.name}, anchorId: $anchorId")

        val handler = interactionHandlers[anchorId]

        handler?.let { h ->
            android.util.Log.d("InteractionManager", "[INTERACTION] Found interaction handler for anchorId: $anchorId")

            // Validate gesture
            if (h.rule.requiredGesture != gesture) {
                // An anchor with a rule rejects every other gesture, so a drag on a tap-only
                // anchor is a failure rather than a fallback to the default reward.
                android.util.Log.w("InteractionManager", "[INTERACTION] ❌ Wrong gesture - expected: ${h.rule.requiredGesture.name}, got: ${gesture.name}")
                delegate?.interactionManagerDidFailInteraction(this, anchorId, "Wrong gesture")
                return
            }

            // Check cooldown
            if (h.isOnCooldown()) {
                // Elapsed time is truncated to whole seconds; with cooldownSeconds 3, a tap 2.9 s
                // after the last success counts as 2 and is refused.
                android.util.Log.w("InteractionManager", "[INTERACTION] ❌ Interaction on cooldown")
                delegate?.interactionManagerDidFailInteraction(this, anchorId, "On cooldown")
                return
            }

            // Check max interactions
            h.rule.maxInteractions?.let { max ->
                if (h.interactionCount >= max) {
                    // A null maxInteractions means no cap; with a cap of 3, the fourth attempt
                    // that passes the earlier checks fails here, since the count only rises on
                    // success.
                    android.util.Log.w("InteractionManager", "[INTERACTION] ❌ Max interactions reached (${h.interactionCount}/$max)")
                    delegate?.interactionManagerDidFailInteraction(this, anchorId, "Max interactions reached")
                    return
                }
            }

            // Record interaction and trigger reward
            h.recordInteraction()
            android.util.Log.d("InteractionManager", "[INTERACTION] ✅ Interaction successful (count: ${h.interactionCount})")
            // Failed attempts never reach recordInteraction, so they neither add to the count nor
            // restart the cooldown.
            delegate?.interactionManagerDidTriggerInteraction(this, anchorId, gesture, h.rule.reward)
            return
        }

        // If no handler found, trigger with default reward
        android.util.Log.d("InteractionManager", "[INTERACTION] No handler found for anchorId: $anchorId - using default reward")

        // Every caller in this class omits reward, so this default is what gets sent; TAP yields
        // the name "Tap Interaction", PINCH "Pinch Interaction".
        val defaultReward = reward ?: Reward(
            type = RewardType.POINTS,
            points = 0,
            name = "${gesture.name.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }} Interaction",
            description = "Gesture interaction triggered."
        )

        android.util.Log.d("InteractionManager", "[INTERACTION] ✅ Triggering interaction with default reward")
        delegate?.interactionManagerDidTriggerInteraction(this, anchorId, gesture, defaultReward)
    }
}
