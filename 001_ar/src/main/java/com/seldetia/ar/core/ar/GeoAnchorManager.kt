/*
 * Creates ARCore Earth anchors from latitude and longitude and keeps each one as a PIKDAnchor
 * record, keyed by a random UUID, with a reverse map from the ARCore Anchor back to that id.
 * createAnchor checks the coordinates, the tier last set by updateGeoTrackingStatus, the accuracy
 * of the location from updateUserLocation and the session's Earth state, then registers the anchor
 * with ARManager and reports through a callback. handleAnchorUpdate turns ARCore tracking states
 * into anchor states, and updateUserLocation compares in-range sets, both notifying the delegate.
 * setARManager must be called before createAnchor can succeed, and destroy cancels pending work
 * and removes every anchor.
 */
package com.seldetia.ar.core.ar

import android.location.Location
import com.google.ar.core.Anchor
import com.google.ar.core.Earth
import com.google.ar.core.TrackingState
import com.seldetia.ar.models.AnchorContentState
import com.seldetia.ar.models.AnchorState
import com.seldetia.ar.models.Coordinate
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GeoTrackingTier
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.WaypointState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Manages geo anchors for precise AR asset placement
 */
class GeoAnchorManager {
    
    // State
    internal val anchors: MutableMap<String, PIKDAnchor> = mutableMapOf()
    /**
     * Null until the first updateUserLocation call; while null, getAnchorsInRange returns an empty
     * list and createAnchor skips its accuracy check entirely.
     */
    internal var userLocation: Location? = null
    
    // Dependencies
    internal var arManager: ARManager? = null
    /**
     * Keyed by ARCore Anchor objects so that handleAnchorUpdate and getAnchor(Anchor) can find the
     * PIKDAnchor behind an anchor reported by the session; entries are added and removed together
     * with the anchors map.
     */
    internal val arAnchorToPIKDAnchorId: MutableMap<Anchor, String> = mutableMapOf()
    
    // Coroutine scope
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Configuration
    private var configuration: PIKDConfig? = null
    
    // Delegate
    internal var delegate: GeoAnchorManagerDelegate? = null
    
    // GPS accuracy management
    internal var accuracyTier: GeoTrackingTier = GeoTrackingTier.HIGH_PRECISION
    /**
     * Accuracy radius in meters: createAnchor rejects a location whose accuracy is above 20 or
     * negative, and only logs a warning between 10 and 20, e.g. 15 m passes with a warning while
     * 25 m fails with GpsAccuracyLow.
     */
    internal val minimumGPSAccuracy = 20.0 // meters
    internal val optimalGPSAccuracy = 10.0 // meters
    
    /**
     * Configure the manager
     */
    fun configure(config: PIKDConfig) {
        this.configuration = config
    }
    
    /**
     * Set the AR manager reference
     */
    internal fun setARManager(arManager: ARManager) {
        this.arManager = arManager
    }
    
    /**
     * Update geo tracking status
     */
    fun updateGeoTrackingStatus(status: GeoTrackingStatusData) {
        // The tier is read twice by createAnchor, first to refuse UNUSABLE and then to choose how
        // the anchor altitude is derived.
        this.accuracyTier = status.tier
    }
    
    /**
     * Create a geo anchor at the specified location
     */
    fun createAnchor(
        latitude: Double,
        longitude: Double,
        altitude: Double,
        assetId: String,
        name: String,
        completion: (Result<PIKDAnchor>) -> Unit
    ) {
        // Each check and the anchor creation run in a coroutine on the main dispatcher, so the
        // completion is always invoked later from that coroutine, even for an immediate validation
        // failure, and never from inside this call.
        scope.launch {
            try {
                // Validate coordinates
                if (!validateCoordinate(latitude, longitude)) {
                    completion(Result.failure(PIKDError.AnchorCreateFailed))
                    return@launch
                }
                
                // Check geotracking tier
                when (accuracyTier) {
                    // The two usable tiers pass through here unchanged; they differ only later, in
                    // how the anchor altitude is chosen.
                    GeoTrackingTier.HIGH_PRECISION -> {
                        // VPS geotracking is active, proceed normally
                    }
                    GeoTrackingTier.GPS_FALLBACK -> {
                        // GPS geotracking is active, proceed
                    }
                    GeoTrackingTier.UNUSABLE -> {
                        completion(Result.failure(PIKDError.GeoTrackingNotAvailable))
                        return@launch
                    }
                }
                
                // Check GPS accuracy
                userLocation?.let { location ->
                    if (location.accuracy < 0 || location.accuracy > minimumGPSAccuracy) {
                        println("[GeoAnchorManager] GPS accuracy too low: ${location.accuracy}m")
                        completion(Result.failure(PIKDError.GpsAccuracyLow))
                        return@launch
                    }
                    
                    if (location.accuracy > optimalGPSAccuracy) {
                        println("[GeoAnchorManager] Warning: GPS accuracy is ${location.accuracy}m, optimal is <${optimalGPSAccuracy}m")
                    }
                }
                
                // Get AR session
                val session = arManager?.session ?: run {
                    println("[GeoAnchorManager] Error: No active AR session")
                    completion(Result.failure(PIKDError.InvalidState))
                    return@launch
                }
                
                // Check if Earth is available and functioning  
                val earth = session.earth
                // A null earth yields a null earthState, which is not ENABLED, so the method fails
                // here; past this check earth is known to be non-null for the tracking test and
                // the rest of the method.
                if (earth?.earthState != Earth.EarthState.ENABLED) {
                    println("[GeoAnchorManager] Geospatial not available: ${earth?.earthState}")
                    completion(Result.failure(PIKDError.GeoTrackingNotAvailable))
                    return@launch
                }
                
                if (earth.trackingState != TrackingState.TRACKING) {
                    println("[GeoAnchorManager] Earth not tracking: ${earth.trackingState}")
                    completion(Result.failure(PIKDError.GeoTrackingNotAvailable))
                    return@launch
                }
                
                // Determine altitude strategy based on accuracy tier
                val anchorAltitude = when (accuracyTier) {
                    GeoTrackingTier.HIGH_PRECISION -> {
                        // Use provided altitude
                        altitude
                    }
                    GeoTrackingTier.GPS_FALLBACK -> {
                        // Derive altitude from the camera geospatial pose
                        val pose = earth.cameraGeospatialPose
                        // In GPS fallback the caller's altitude is ignored and the anchor sits 1.5
                        // m under the camera, e.g. a camera geospatial altitude of 120.0 gives
                        // 118.5; this value is also the one stored on the PIKDAnchor.
                        pose.altitude - 1.5 // 1.5m below the camera altitude
                    }
                    else -> altitude // Fallback
                }
                
                // Create geo anchor
                val anchor = earth.createAnchor(
                    latitude, 
                    longitude, 
                    anchorAltitude,
                    floatArrayOf(0f, 0f, 0f, 1f) // Quaternion
                )
                
                // Create PIKD anchor
                val pikdAnchor = PIKDAnchor(
                    id = UUID.randomUUID().toString(),
                    name = name,
                    coordinate = Coordinate(latitude, longitude),
                    altitude = anchorAltitude,
                    assetId = assetId,
                    contentState = AnchorContentState.PENDING
                )
                
                // The anchor starts as RESOLVING; handleAnchorUpdate moves it to RESOLVED or
                // FAILED once the session reports a tracking state for this ARCore anchor.
                pikdAnchor.arAnchor = anchor
                pikdAnchor.state = AnchorState.RESOLVING
                
                // Store anchor
                anchors[pikdAnchor.id] = pikdAnchor
                arAnchorToPIKDAnchorId[anchor] = pikdAnchor.id
                
                // Add to AR scene
                arManager?.addAnchor(anchor)
                
                println("[GeoAnchorManager] Added anchor '$name' at $latitude, $longitude")
                completion(Result.success(pikdAnchor))
                
            } catch (e: Exception) {
                println("[GeoAnchorManager] Error creating anchor: ${e.message}")
                completion(Result.failure(PIKDError.AnchorCreateFailed))
            }
        }
    }
    
    /**
     * Remove a specific anchor
     */
    fun removeAnchor(anchorId: String) {
        // An unknown id does nothing and sends no delegate callback. Unlike removeAllAnchors, the
        // arAnchor reference and the AnchorState are left on the removed object; only contentState
        // becomes REMOVED.
        anchors[anchorId]?.let { anchor ->
            // Remove from AR session
            anchor.arAnchor?.let { arAnchor ->
                arManager?.removeAnchor(arAnchor)
                arAnchorToPIKDAnchorId.remove(arAnchor)
                println("[GeoAnchorManager] Removed anchor '${anchor.name}'")
            }
            
            anchors.remove(anchorId)
            
            // Update anchor state
            anchor.contentState = AnchorContentState.REMOVED
            
            // Notify delegate
            delegate?.geoAnchorManagerDidRemoveAnchor(this, anchor)
        }
    }
    
    /**
     * Remove all anchors
     */
    fun removeAllAnchors() {
        // The values are copied before clear() so the loop below still has every anchor, and both
        // maps are emptied first, so lookups made from delegate callbacks already see the manager
        // empty.
        val anchorsToRemove = anchors.values.toList()
        anchors.clear()
        arAnchorToPIKDAnchorId.clear()
        
        // Remove from AR session
        anchorsToRemove.forEach { anchor ->
            anchor.arAnchor?.let { arAnchor ->
                arManager?.removeAnchor(arAnchor)
                anchor.arAnchor = null
            }
            anchor.state = AnchorState.UNRESOLVED
            anchor.contentState = AnchorContentState.REMOVED
            
            // Notify delegate for each anchor removal
            delegate?.geoAnchorManagerDidRemoveAnchor(this, anchor)
        }
    }
    
    /**
     * Get anchors in range of user
     */
    fun getAnchorsInRange(): List<PIKDAnchor> {
        // Anchors are filtered with PIKDAnchor.isInRange against the last known location.
        val location = userLocation ?: return emptyList()
        
        return anchors.values.filter { anchor ->
            anchor.isInRange(location)
        }
    }
    
    /**
     * Get anchor by ID
     */
    fun getAnchor(id: String): PIKDAnchor? {
        return anchors[id]
    }
    
    /**
     * Get anchor by AR anchor reference
     */
    fun getAnchor(arAnchor: Anchor): PIKDAnchor? {
        // Two lookups are needed: the ARCore anchor gives the PIKD id, and the id gives the
        // record; either missing yields null.
        val anchorId = arAnchorToPIKDAnchorId[arAnchor]
        return anchorId?.let { anchors[it] }
    }
    
    /**
     * Get anchors for specific asset
     */
    fun getAnchorsForAsset(assetId: String): List<PIKDAnchor> {
        // Waypoint anchors made by createNavigationAnchors have an empty assetId, so asking for ""
        // returns them.
        return anchors.values.filter { it.assetId == assetId }
    }
    
    // MARK: - Navigation Support
    
    /**
     * Create anchors for navigation waypoints
     */
    fun createNavigationAnchors(waypoints: List<PIKDNavigationWaypoint>, completion: (Result<Map<String, String>>) -> Unit) {
        // With no waypoints nothing is created and the completion runs at once with an empty map,
        // synchronously, unlike the non-empty path.
        if (waypoints.isEmpty()) {
            completion(Result.success(emptyMap()))
            return
        }
        
        println("[GeoAnchorManager] Creating ${waypoints.size} navigation anchors")
        
        // These locals are shared by all callbacks below; each callback runs in a main-dispatcher
        // coroutine, so they update them one at a time.
        val anchorMapping = mutableMapOf<String, String>() // waypointId -> anchorId
        val errors = mutableListOf<PIKDError>()
        var completedCount = 0
        
        for (waypoint in waypoints) {
            createAnchor(
                latitude = waypoint.latitude,
                longitude = waypoint.longitude,
                altitude = waypoint.altitude,
                assetId = "", // Navigation waypoints don't have assets
                name = waypoint.name
            ) { result ->
                if (result.isSuccess) {
                    val anchor = result.getOrThrow()
                    // Successful anchors stay registered in anchors even if the batch later
                    // reports failure, and this mapping is then not passed back.
                    anchorMapping[waypoint.id] = anchor.id
                } else {
                    // Failures that are not PIKDError instances are counted as AnchorCreateFailed.
                    val error = result.exceptionOrNull() as? PIKDError ?: PIKDError.AnchorCreateFailed
                    errors.add(error)
                    println("[GeoAnchorManager] Failed to create anchor for waypoint '${waypoint.name}': $error")
                }
                
                // Completion fires once, after every waypoint has reported. With three waypoints
                // and one failure, the result is a failure carrying that single error, while the
                // other two anchors remain stored.
                completedCount++
                if (completedCount == waypoints.size) {
                    if (errors.isEmpty()) {
                        println("[GeoAnchorManager] Successfully created ${anchorMapping.size} navigation anchors")
                        completion(Result.success(anchorMapping))
                    } else {
                        println("[GeoAnchorManager] Navigation anchor creation completed with ${errors.size} errors")
                        // Only the first error reaches the caller; the rest are logged above and
                        // dropped.
                        completion(Result.failure(errors.first()))
                    }
                }
            }
        }
    }
    
    /**
     * Get navigation anchors by anchor IDs
     */
    fun getAnchorsForWaypoints(anchorIds: List<String>): List<PIKDAnchor> {
        // Ids with no stored anchor are skipped, so the result can be shorter than the input, in
        // input order.
        return anchorIds.mapNotNull { anchors[it] }
    }
    
    /**
     * Update anchor state for navigation
     */
    fun updateAnchorState(anchorId: String, waypointState: WaypointState) {
        // For every waypoint state this only logs; no field of the anchor is changed.
        val anchor = anchors[anchorId] ?: return
        
        when (waypointState) {
            WaypointState.PENDING -> {
                // Keep current content state
            }
            WaypointState.ACTIVE -> {
                // Waypoint is the current navigation target
                println("[GeoAnchorManager] Anchor '${anchor.name}' is now active waypoint")
            }
            WaypointState.REACHED -> {
                // Waypoint has been reached
                println("[GeoAnchorManager] Anchor '${anchor.name}' reached")
            }
            WaypointState.PASSED -> {
                // Waypoint was passed
                println("[GeoAnchorManager] Anchor '${anchor.name}' passed")
            }
        }
    }
    
    // MARK: - Location Updates
    
    /**
     * Update user location and check anchor proximity
     */
    fun updateUserLocation(location: Location) {
        // The previous location is kept so the proximity check can compare old and new in-range
        // sets.
        val previousLocation = userLocation
        userLocation = location
        
        // Check anchors for entry/exit
        checkAnchorProximity(previousLocation, location)
    }
    
    /**
     * Handle anchor update from AR session
     */
    fun handleAnchorUpdate(arAnchor: Anchor) {
        // Anchors not created by this manager, or already removed, are ignored.
        val pikdAnchorId = arAnchorToPIKDAnchorId[arAnchor] ?: return
        val pikdAnchor = anchors[pikdAnchorId] ?: return
        
        // Each transition notifies the delegate only when the state actually changes, so repeated
        // TRACKING updates report resolution once; PAUSED demotes RESOLVED back to RESOLVING
        // without a callback.
        when (arAnchor.trackingState) {
            TrackingState.TRACKING -> {
                if (pikdAnchor.state != AnchorState.RESOLVED) {
                    pikdAnchor.state = AnchorState.RESOLVED
                    println("[GeoAnchorManager] Anchor '${pikdAnchor.name}' resolved successfully")
                    
                    // Notify delegate
                    delegate?.geoAnchorManagerDidResolveAnchor(this, pikdAnchor)
                }
            }
            TrackingState.PAUSED -> {
                if (pikdAnchor.state == AnchorState.RESOLVED) {
                    pikdAnchor.state = AnchorState.RESOLVING
                    println("[GeoAnchorManager] Anchor '${pikdAnchor.name}' tracking paused")
                }
            }
            TrackingState.STOPPED -> {
                if (pikdAnchor.state != AnchorState.FAILED) {
                    pikdAnchor.state = AnchorState.FAILED
                    println("[GeoAnchorManager] Anchor '${pikdAnchor.name}' tracking failed")
                    
                    // Notify delegate
                    delegate?.geoAnchorManagerDidFailToResolveAnchor(this, pikdAnchor)
                }
            }
        }
    }
    
    // MARK: - Private Methods
    
    private fun validateCoordinate(latitude: Double, longitude: Double): Boolean {
        // Bounds are inclusive, so exactly 90 or -180 are accepted.
        if (latitude < -90 || latitude > 90) {
            println("[GeoAnchorManager] Latitude out of range: $latitude")
            return false
        }
        if (longitude < -180 || longitude > 180) {
            println("[GeoAnchorManager] Longitude out of range: $longitude")
            return false
        }
        return true
    }
    
    /**
     * Compares which anchors were in range at the old and new locations. For example, previously
     * {A, B} and now {B, C} gives entered {C} and exited {A}; B, in range both times, gets no
     * callback.
     */
    private fun checkAnchorProximity(previousLocation: Location?, newLocation: Location) {
        // Without a previous location, no anchor counts as previously in range
        val previousInRange = if (previousLocation != null) {
            anchors.values.filter { it.isInRange(previousLocation) }.map { it.id }.toSet()
        } else {
            // On the first location update every anchor currently in range is reported as entered.
            emptySet<String>()
        }
        
        val currentInRange = anchors.values.filter { it.isInRange(newLocation) }.map { it.id }.toSet()
        
        // Find anchors we entered
        val entered = currentInRange - previousInRange
        entered.forEach { anchorId ->
            anchors[anchorId]?.let { anchor ->
                delegate?.geoAnchorManagerDidEnterRange(this, anchor)
            }
        }
        
        // Find anchors we exited
        val exited = previousInRange - currentInRange
        exited.forEach { anchorId ->
            anchors[anchorId]?.let { anchor ->
                delegate?.geoAnchorManagerDidExitRange(this, anchor)
            }
        }
    }
    
    /**
     * Cancelling first stops queued createAnchor coroutines that have not started, so their
     * completions are never called; removeAllAnchors then detaches every anchor and notifies the
     * delegate for each.
     */
    fun destroy() {
        scope.cancel()
        removeAllAnchors()
    }
}
