/*
 * Reports AssetNotFound to the completion after switching to the main dispatcher, so the callback
 * runs there.
 */
package com.seldetia.ar

import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportAssetNotFound(completion: (Result<PIKDAsset>) -> Unit) {
    withContext(Dispatchers.Main) {
        completion.invoke(Result.failure(PIKDError.AssetNotFound))
    }
}
