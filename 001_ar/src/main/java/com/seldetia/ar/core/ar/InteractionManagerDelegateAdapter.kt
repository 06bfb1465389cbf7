/*
 * Implements every delegate callback with an empty body and is open, so a listener can extend it
 * and override only the events it cares about. Any callback left unoverridden silently drops its
 * event, including the failure reasons and the scale arrays.
 */
package com.seldetia.ar.core.ar

import com.seldetia.ar.models.GestureType
import com.seldetia.ar.models.Reward

/**
 * Default implementation of InteractionManagerDelegate with no-op methods
 */
open class InteractionManagerDelegateAdapter : InteractionManagerDelegate {
    override fun interactionManagerDidTriggerInteraction(
        manager: InteractionManager,
        anchorId: String,
        gesture: GestureType,
        reward: Reward
    ) {}

    override fun interactionManagerDidFailInteraction(
        manager: InteractionManager,
        anchorId: String,
        reason: String
    ) {}

    override fun interactionManagerDidDetectGesture(
        manager: InteractionManager,
        gesture: GestureType,
        anchorId: String
    ) {}

    override fun interactionManagerDidUpdateScale(
        manager: InteractionManager,
        anchorId: String,
        scale: FloatArray
    ) {}
}
