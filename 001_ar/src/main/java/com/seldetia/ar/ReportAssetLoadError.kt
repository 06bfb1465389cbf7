/*
 * Delivers a load failure to the completion on the main dispatcher, passing PIKDError instances
 * through and mapping everything else to AssetLoadFailed.
 */
package com.seldetia.ar

import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportAssetLoadError(completion: (Result<PIKDAsset>) -> Unit, e: Exception) {
    withContext(Dispatchers.Main) {
        val wrapped = when (e) {
            is PIKDError -> e
            else -> PIKDError.AssetLoadFailed
        }
        completion.invoke(Result.failure(wrapped))
    }
}
