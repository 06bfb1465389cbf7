package com.seldetia.ar.models

import android.net.Uri
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Represents a reward earned by the user.
 */
@Serializable
data class Reward(
    val id: String = UUID.randomUUID().toString(),
    val type: RewardType,
    /** Points value */
    val points: Int = 0,
    /** Optional asset id */
    val assetId: String? = null,
    /** Optional badge id */
    val badgeId: String? = null,
    val name: String,
    val description: String,
    @Serializable(with = UriSerializer::class)
    val imageURL: Uri? = null
)
