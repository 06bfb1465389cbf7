/*
 * Declares the four callbacks InteractionManager sends: a success with its reward, a failure with
 * a short reason text, each detected gesture whatever its outcome, and per-axis scale from
 * pinches. Every callback passes the manager so one listener can serve several managers.
 */
package com.seldetia.ar.core.ar

import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.Reward

/**
 * Delegate interface for InteractionManager events
 */
interface InteractionManagerDelegate {
    fun interactionManagerDidTriggerInteraction(
        manager: InteractionManager,
        anchorId: String,
        gesture: GestureType,
        reward: Reward
    )

    fun interactionManagerDidFailInteraction(
        manager: InteractionManager,
        anchorId: String,
        reason: String
    )

    fun interactionManagerDidDetectGesture(
        manager: InteractionManager,
        gesture: GestureType,
        anchorId: String
    )

    fun interactionManagerDidUpdateScale(
        manager: InteractionManager,
        anchorId: String,
        scale: FloatArray
    )
}
