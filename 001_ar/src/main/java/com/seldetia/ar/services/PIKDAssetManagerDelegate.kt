/*
 * Listener for PIKDAssetManager loading events; every callback receives the manager, start reports
 * the Uri and assetId, progress a Double, failure a PIKDError, and success the finished PIKDAsset.
 */
package com.seldetia.ar.services

import android.net.Uri
import com.seldetia.ar.models.PIKDAsset
import com.seldetia.ar.models.PIKDError

interface PIKDAssetManagerDelegate {
    fun assetManagerDidStartLoadingAsset(manager: PIKDAssetManager, url: Uri, assetId: String)
    fun assetManagerDidUpdateProgress(manager: PIKDAssetManager, assetId: String, progress: Double)
    fun assetManagerDidLoadAsset(manager: PIKDAssetManager, asset: PIKDAsset)
    fun assetManagerDidFailToLoadAsset(manager: PIKDAssetManager, assetId: String, error: PIKDError)
}
