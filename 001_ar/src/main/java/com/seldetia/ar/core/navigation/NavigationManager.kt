/*
 * Keeps navigation routes in memory, mirrored to a persistence manager, and drives one active
 * route at a time through preparing, navigating, paused, completed, failed and idle states,
 * reporting each change to a delegate. Starting navigation places geo anchors for waypoints
 * asynchronously, then runs in AR VPS mode or, when configured, falls back to map-only mode; later
 * geo tracking status updates can switch between the two. Location fixes feed per-waypoint
 * distance and bearing, throttled arrival checks and a once-a-second progress loop. Mutations
 * build new route copies, store them in the routes map and point activeRoute at the same copy when
 * that route is active. Without setManagers, anchor creation fails and anchor cleanup is skipped.
 */
package com.seldetia.ar.core.navigation

import android.location.Location
import com.seldetia.ar.core.ar.GeoAnchorManager
import com.seldetia.ar.core.location.LocationManager
import com.seldetia.ar.models.GeoTrackingStatusData
import com.seldetia.ar.models.GeoTrackingTier
import com.seldetia.ar.models.NavigationMode
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDAnchor
import com.seldetia.ar.models.PIKDConfig
import com.seldetia.ar.models.PIKDError
import com.seldetia.ar.models.PIKDNavigationPath
import com.seldetia.ar.models.PIKDNavigationProgress
import com.seldetia.ar.models.PIKDNavigationWaypoint
import com.seldetia.ar.models.WaypointState
import com.seldetia.ar.services.NavigationPersistenceManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NavigationManager(
    private val persistenceManager: NavigationPersistenceManager
) {
    // Configuration
    private var configuration: PIKDConfig? = null

    // State
    private val routes = ConcurrentHashMap<String, PIKDNavigationPath>()

    /**
     * Copy of the routes entry for the route being prepared or navigated, and null once it stops,
     * completes or fails to start. Code that replaces that entry also reassigns this field,
     * because updateWaypointDistancesAndBearings writes a copy of this field back into the routes
     * map on every fix.
     */
    var activeRoute: PIKDNavigationPath? = null
        private set

    /**
     * previousLocation holds the fix before currentLocation; together they give the
     * distance-over-time speed estimate in calculateCurrentSpeed.
     */
    private var currentLocation: Location? = null
    private var previousLocation: Location? = null

    // Services (set externally)
    private var geoAnchorManager: GeoAnchorManager? = null
    private var locationManager: LocationManager? = null

    // Anchor-to-waypoint mapping
    private val anchorWaypointMap = ConcurrentHashMap<String, Pair<String, Int>>() // anchorId -> (routeId, index)

    // Current navigation state
    var lastProgress: PIKDNavigationProgress? = null
        private set
    /**
     * Starts as AR_VPS; finishNavigationPreparation sets it on each start, and
     * handleGeoTrackingStatusUpdate flips it while a route is navigating.
     */
    private var navigationMode: NavigationMode = NavigationMode.AR_VPS
    /**
     * Receives state, mode, progress, waypoint and anchor events; every call is null-safe, so with
     * no delegate the manager still runs but reports nothing.
     */
    var delegate: NavigationManagerDelegate? = null

    // Coroutines
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Handle of the single progress loop; startProgressUpdates cancels any previous job before
     * replacing it, so two loops never run together.
     */
    private var progressJob: Job? = null

    // Configuration
    private val progressUpdateInterval: Long = 1000 // 1 second
    private val proximityCheckInterval: Long = 500 // milliseconds
    /**
     * Set to construction time, so a proximity check within the first 500 ms after construction is
     * skipped.
     */
    private var lastProximityCheck: Long = System.currentTimeMillis()

    /**
     * Enforced by createRoute and removeWaypointFromRoute; addWaypointToRoute only grows a route,
     * so it needs no check.
     */
    private val minimumWaypointCount = 2
    /**
     * Fallback speed used when two usable fixes are not available.
     */
    private val averageWalkingSpeed = 1.4 // meters per second

    /**
     * Saved routes are read synchronously while the constructor runs, so every persisted route is
     * in the map before any public method is called.
     */
    init {
        // Load saved routes on init
        val savedRoutes = persistenceManager.loadAllRoutes()
        savedRoutes.forEach { route ->
            routes[route.id] = route
        }
        println("[NavigationManager] Loaded ${savedRoutes.size} saved routes")
    }

    fun configure(config: PIKDConfig) {
        configuration = config
    }

    fun updateNavigationMode(mode: NavigationMode) {
        navigationMode = mode
    }

    /**
     * Switches the navigating route between AR VPS and map fallback as geo tracking quality
     * changes, but only when the configuration enables map fallback; routes that are preparing,
     * paused or idle are ignored. Upgrading needs any tier other than UNUSABLE, while downgrading
     * needs exactly UNUSABLE.
     */
    fun handleGeoTrackingStatusUpdate(status: GeoTrackingStatusData) {
        if (configuration?.fallbackToMapNavigation != true) {
            return
        }

        val route = activeRoute ?: return
        if (route.state != NavigationState.NAVIGATING) {
            return
        }

        if (navigationMode == NavigationMode.MAP_FALLBACK) {
            // Geo tracking returned; create anchors so precise positioning can resume.
            if (status.tier == GeoTrackingTier.UNUSABLE) {
                return
            }
            navigationMode = NavigationMode.AR_VPS
            delegate?.navigationManagerDidChangeMode(this, NavigationMode.AR_VPS)
            println(
                "[NavigationManager] Geo tracking usable; upgrading from map fallback to AR VPS " +
                    "(state=${status.state}, tier=${status.tier})"
            )
            // Reads the stored route rather than the captured copy, so waypoints that already
            // carry anchor ids are skipped by createAnchorsForRoute.
            val currentRoute = routes[route.id] ?: route
            // The backfill runs asynchronously; a failure is only logged and does not put the
            // route back into map fallback.
            scope.launch {
                createAnchorsForRoute(currentRoute) { result ->
                    result.onFailure {
                        println("[NavigationManager] Failed to backfill route anchors after VPS upgrade: $it")
                    }
                }
            }
            return
        }

        // Route is in AR VPS; only react if geo tracking has degraded to unusable.
        if (status.tier != GeoTrackingTier.UNUSABLE) {
            return
        }

        navigationMode = NavigationMode.MAP_FALLBACK
        // Anchors are removed before the delegate hears of the switch; since cleanup clears the
        // stored anchor ids when a GeoAnchorManager is set, a later upgrade creates a full set
        // again.
        cleanupRouteAnchors(route)
        delegate?.navigationManagerDidChangeMode(this, NavigationMode.MAP_FALLBACK)
        println(
            "[NavigationManager] Geo tracking degraded during active navigation; " +
                "switching to map fallback (state=${status.state}, reason=${status.reason}, " +
                "accuracy=${status.accuracy}, tier=${status.tier})"
        )
    }

    /**
     * Without a GeoAnchorManager, createAnchorsForRoute fails with AnchorCreateFailed and
     * cleanupRouteAnchors returns without doing anything.
     */
    fun setManagers(geoAnchor: GeoAnchorManager, location: LocationManager) {
        this.geoAnchorManager = geoAnchor
        this.locationManager = location
    }

    // MARK: - Route Management

    fun createRoute(
        waypoints: List<PIKDNavigationWaypoint>,
        name: String,
        description: String? = null,
        metadata: Map<String, String>? = null
    ): Result<PIKDNavigationPath> {
        // Validate
        if (waypoints.size < minimumWaypointCount) {
            return Result.failure(PIKDError.InsufficientWaypoints)
        }

        // Check for invalid coordinates
        waypoints.forEach { waypoint ->
            if (!waypoint.coordinate.isValid) {
                // forEach is inline, so this return exits createRoute itself; nothing has been
                // stored yet, so the routes map stays unchanged.
                return Result.failure(PIKDError.InvalidWaypoint)
            }
        }

        val route = PIKDNavigationPath.create(
            name = name,
            waypoints = waypoints,
            description = description,
            metadata = metadata
        )

        // The route is stored before persisting, so a save failure below is only logged and the
        // route still lives in memory and is returned as a success.
        routes[route.id] = route

        // Save to persistence
        try {
            persistenceManager.saveRoute(route)
        } catch (e: Exception) {
            println("[NavigationManager] Failed to persist route: ${e.message}")
        }

        println("[NavigationManager] Created route '$name' with ${waypoints.size} waypoints")
        return Result.success(route)
    }

    fun getRoute(id: String): PIKDNavigationPath? {
        return routes[id]
    }

    fun getAllRoutes(): List<PIKDNavigationPath> {
        return routes.values.toList()
    }

    fun addWaypointToRoute(routeId: String, waypoint: PIKDNavigationWaypoint): Result<Unit> {
        val route = routes[routeId] ?: return Result.failure(PIKDError.RouteNotFound)

        // Only a NAVIGATING route is locked; routes in any other state, including paused or
        // preparing ones, can gain waypoints.
        if (route.state == NavigationState.NAVIGATING) {
            return Result.failure(PIKDError.NavigationAlreadyActive)
        }

        if (!waypoint.coordinate.isValid) {
            return Result.failure(PIKDError.InvalidWaypoint)
        }

        val updatedRoute = route.addWaypoint(waypoint)
        routes[routeId] = updatedRoute
        persistRoute(updatedRoute)

        println("[NavigationManager] Added waypoint '${waypoint.name}' to route '${route.name}'")
        return Result.success(Unit)
    }

    fun removeWaypointFromRoute(routeId: String, waypointId: String): Result<Unit> {
        val route = routes[routeId] ?: return Result.failure(PIKDError.RouteNotFound)

        if (route.state == NavigationState.NAVIGATING) {
            return Result.failure(PIKDError.NavigationAlreadyActive)
        }

        // A null result from removeWaypoint is reported as InvalidWaypoint.
        val updatedRoute = route.removeWaypoint(waypointId)
            ?: return Result.failure(PIKDError.InvalidWaypoint)

        // Validate minimum waypoints
        if (updatedRoute.waypoints.size < minimumWaypointCount) {
            // The size check runs on the new copy before it is stored, so a refused removal leaves
            // the stored route unchanged; for example, removing one waypoint from a two-waypoint
            // route leaves one and is refused.
            return Result.failure(PIKDError.InsufficientWaypoints)
        }

        routes[routeId] = updatedRoute
        persistRoute(updatedRoute)

        println("[NavigationManager] Removed waypoint from route '${route.name}'")
        return Result.success(Unit)
    }

    /**
     * Unlike adding and removing, this is allowed while navigating; it replaces one waypoint's
     * state by index and keeps activeRoute in step when that route is active.
     */
    fun updateWaypointState(routeId: String, waypointId: String, state: WaypointState): Result<Unit> {
        val route = routes[routeId] ?: return Result.failure(PIKDError.RouteNotFound)

        val waypointIndex = route.waypoints.indexOfFirst { it.id == waypointId }
        if (waypointIndex == -1) {
            return Result.failure(PIKDError.InvalidWaypoint)
        }

        // Update the waypoint state
        val updatedWaypoints = route.waypoints.toMutableList()
        updatedWaypoints[waypointIndex] = updatedWaypoints[waypointIndex].copy(state = state)

        val updatedRoute = route.copy(waypoints = updatedWaypoints)
        routes[routeId] = updatedRoute

        if (activeRoute?.id == routeId) {
            activeRoute = updatedRoute
        }

        // Compares the old and new copies, so the delegate hears of the change only if the state
        // actually differed.
        emitWaypointStateChanges(route, updatedRoute)

        persistRoute(updatedRoute)

        println("[NavigationManager] Updated waypoint '$waypointId' state to $state")
        return Result.success(Unit)
    }

    fun getProgressSnapshot(): PIKDNavigationProgress? {
        return lastProgress
    }

    fun deleteRoute(id: String): Boolean {
        // The route is read before stopNavigation runs, so the cleanup below uses the anchor ids
        // held at that moment.
        val route = routes[id] ?: return false

        // Stop navigation if this route is active
        if (activeRoute?.id == id) {
            stopNavigation()
        }

        // Clean up anchors
        cleanupRouteAnchors(route)

        // The route is removed from memory even when the persistence deletion below fails.
        routes.remove(id)

        // Delete from persistence
        try {
            persistenceManager.deleteRoute(id)
        } catch (e: Exception) {
            println("[NavigationManager] Failed to delete persisted route: ${e.message}")
        }

        println("[NavigationManager] Deleted route: $id")
        return true
    }

    /**
     * Shared by the waypoint edits; save errors are logged and swallowed, so callers see the
     * in-memory change as a success either way.
     */
    private fun persistRoute(route: PIKDNavigationPath) {
        try {
            persistenceManager.saveRoute(route)
        } catch (e: Exception) {
            println("[NavigationManager] Failed to persist route: ${e.message}")
        }
    }

    // MARK: - Navigation Control

    fun startNavigation(routeId: String): Result<Unit> {
        // Returns success as soon as preparation is under way; the outcome of anchor creation
        // arrives later through the delegate as a started route, a switch to map fallback or an
        // error.
        val route = routes[routeId] ?: return Result.failure(PIKDError.RouteNotFound)

        if (!route.isValid) {
            return Result.failure(PIKDError.InvalidRoute)
        }

        // Stop any existing navigation
        if (activeRoute != null) {
            // Stopping first removes the previous route's anchors and resets it to IDLE before
            // this route is prepared.
            stopNavigation()
        }

        // Update route state
        var updatedRoute = route.copy(
            state = NavigationState.PREPARING,
            startedAt = java.util.Date()
        )

        // Mark first waypoint as active
        val updatedWaypoints = updatedRoute.waypoints.toMutableList()
        // Safe to index 0 because route.isValid passed above; createRoute and
        // removeWaypointFromRoute both enforce at least minimumWaypointCount (2) waypoints.
        updatedWaypoints[0] = updatedWaypoints[0].copy(state = WaypointState.ACTIVE)
        updatedRoute = updatedRoute.copy(waypoints = updatedWaypoints)

        routes[routeId] = updatedRoute
        activeRoute = updatedRoute
        // Cleared so the previous route's snapshot is not returned by getProgressSnapshot while
        // this route prepares.
        lastProgress = null

        // Start preparing
        delegate?.navigationManagerDidChangeState(this, NavigationState.PREPARING)

        // Create anchors for the route
        scope.launch {
            createAnchorsForRoute(updatedRoute) { result ->
                // A route stopped, or replaced by another, before its anchors came back stays as
                // it is now.
                if (activeRoute?.id != routeId) return@createAnchorsForRoute
                if (result.isSuccess) {
                    finishNavigationPreparation(updatedRoute, mapFallback = false)
                } else if (result.isFailure) {
                    // Errors that are not a PIKDError are reported as
                    // NavigationInitializationFailed.
                    val error = result.exceptionOrNull() as? PIKDError
                        ?: PIKDError.NavigationInitializationFailed
                    if (configuration?.fallbackToMapNavigation == true) {
                        navigationMode = NavigationMode.MAP_FALLBACK
                        delegate?.navigationManagerDidChangeMode(this@NavigationManager, NavigationMode.MAP_FALLBACK)
                        println("[NavigationManager] AR VPS anchor creation failed ($error); falling back to map-only navigation")
                        // Map-only mode still goes through finishNavigationPreparation, so the
                        // progress loop and arrival checks run the same way, only without anchors.
                        startMapOnlyNavigation(updatedRoute)
                    } else {
                        // Only the routes entry is marked FAILED; activeRoute still points at the
                        // PREPARING copy until it is cleared below.
                        val failedRoute = updatedRoute.copy(state = NavigationState.FAILED)
                        routes[routeId] = failedRoute
                        // The delegate is told before activeRoute is cleared, so it can still read
                        // the failed route's id.
                        delegate?.navigationManagerDidFailWithError(this@NavigationManager, error)
                        activeRoute = null
                        println("[NavigationManager] Failed to start navigation: $error")
                    }
                }
            }
        }

        return Result.success(Unit)
    }

    private fun startMapOnlyNavigation(route: PIKDNavigationPath) {
        finishNavigationPreparation(route, mapFallback = true)
    }

    /**
     * Final step of both start paths: sets the mode, promotes the stored route to NAVIGATING,
     * tells the delegate about the started route and then the state change, and starts the
     * progress loop.
     */
    private fun finishNavigationPreparation(route: PIKDNavigationPath, mapFallback: Boolean) {
        navigationMode = if (mapFallback) NavigationMode.MAP_FALLBACK else NavigationMode.AR_VPS

        // Starts from the stored route, which holds the anchor ids written while preparing, not
        // from the caller's copy taken before they existed.
        val navRoute = (routes[route.id] ?: route).copy(state = NavigationState.NAVIGATING)
        routes[route.id] = navRoute
        activeRoute = navRoute

        delegate?.navigationManagerDidStartRoute(this, navRoute)
        delegate?.navigationManagerDidChangeState(this, NavigationState.NAVIGATING)

        startProgressUpdates()

        val modeLabel = if (mapFallback) "map fallback" else "AR VPS"
        println("[NavigationManager] Started navigation ($modeLabel) on route '${navRoute.name}'")
    }

    /**
     * No state is checked, so a route that is still preparing is also marked PAUSED. Only the
     * progress loop stops; location fixes still refresh waypoint distances while paused.
     */
    fun pauseNavigation() {
        val route = activeRoute ?: return

        val pausedRoute = route.copy(state = NavigationState.PAUSED)
        routes[route.id] = pausedRoute
        activeRoute = pausedRoute

        stopProgressUpdates()

        delegate?.navigationManagerDidChangeState(this, NavigationState.PAUSED)

        println("[NavigationManager] Paused navigation")
    }

    fun resumeNavigation() {
        val route = activeRoute ?: return

        // Only a PAUSED route resumes; navigationMode is not touched, so the mode in effect before
        // pausing is kept.
        if (route.state != NavigationState.PAUSED) return

        val resumedRoute = route.copy(state = NavigationState.NAVIGATING)
        routes[route.id] = resumedRoute
        activeRoute = resumedRoute

        startProgressUpdates()

        delegate?.navigationManagerDidChangeState(this, NavigationState.NAVIGATING)

        println("[NavigationManager] Resumed navigation")
    }

    fun stopNavigation() {
        val route = activeRoute ?: return

        stopProgressUpdates()

        // The stored route is reset to IDLE, while the anchor cleanup below iterates the
        // pre-reset waypoints so their anchor ids are still available. As in deleteRoute, the
        // waypoints' geo anchors are removed, so a restart creates and maps fresh ones.
        val stoppedRoute = route.reset().copy(state = NavigationState.IDLE)
        routes[route.id] = stoppedRoute

        // Remove the waypoint anchors and clear their mappings
        cleanupRouteAnchors(route)

        activeRoute = null

        // The delegate hears IDLE after activeRoute is null; lastProgress is cleared only after
        // that call.
        delegate?.navigationManagerDidChangeState(this, NavigationState.IDLE)

        println("[NavigationManager] Stopped navigation")

        lastProgress = null
    }

    /**
     * Moves past the current waypoint without any arrival check and in any active state. The
     * delegate is told about the old index, using the waypoint as it stands in the advanced copy
     * and a null time, and navigation completes once the index runs past the last waypoint.
     * Returns false with no active route or when advanceToNextWaypoint yields null.
     */
    fun skipToNextWaypoint(): Boolean {
        val route = activeRoute ?: return false

        val advancedRoute = route.advanceToNextWaypoint() ?: return false
        routes[route.id] = advancedRoute
        activeRoute = advancedRoute
        emitWaypointStateChanges(route, advancedRoute)

        // Notify: the skipped waypoint is the one reported as reached
        advancedRoute.waypoints.getOrNull(route.currentWaypointIndex)?.let { waypoint ->
            delegate?.navigationManagerDidReachWaypoint(
                this,
                waypoint,
                route.currentWaypointIndex,
                advancedRoute.waypoints.size,
                null
            )
        }

        // Check if completed
        if (advancedRoute.currentWaypointIndex >= advancedRoute.waypoints.size) {
            completeNavigation()
        }

        return true
    }

    // MARK: - Location Updates

    fun updateLocation(location: Location) {
        // Shifting the previous fix here is what lets calculateCurrentSpeed compare two
        // consecutive locations.
        previousLocation = currentLocation
        currentLocation = location

        // Always update distances and bearings for the active route's waypoints
        updateWaypointDistancesAndBearings(location)

        // Arrival is judged only while NAVIGATING, so paused or preparing routes never advance on
        // location alone.
        if (activeRoute?.state == NavigationState.NAVIGATING) {
            checkWaypointProximity()
        }
    }

    /**
     * Replaces each waypoint's distanceFromUser and bearingFromUser with values from this fix and
     * writes the new copy to both the routes map and activeRoute; with no active route it does
     * nothing.
     */
    private fun updateWaypointDistancesAndBearings(userLocation: Location) {
        val route = activeRoute ?: return

        if (configuration?.debugMode == true) {
            println("[NavigationManager] Updating waypoint distances and bearings for ${route.waypoints.size} waypoints")
        }

        val updatedWaypoints = route.waypoints.mapIndexed { index, waypoint ->
            val waypointLocation = waypoint.toLocation()
            val distance = userLocation.distanceTo(waypointLocation).toDouble()
            val bearing = calculateBearing(userLocation, waypointLocation)

            // Debug logging for the current active waypoint
            if (configuration?.debugMode == true && index == route.currentWaypointIndex) {
                println("[NavigationManager] Current waypoint '${waypoint.name}': distance=${"%.1f".format(distance)}m bearing=${"%.0f".format(bearing)}°")
            }

            waypoint.copy(distanceFromUser = distance, bearingFromUser = bearing)
        }

        val updatedRoute = route.copy(waypoints = updatedWaypoints)
        routes[route.id] = updatedRoute
        activeRoute = updatedRoute
    }

    private fun startProgressUpdates() {
        stopProgressUpdates()

        // The loop runs on the main dispatcher, producing one snapshot at once and then one per
        // second, until stopProgressUpdates cancels the job or destroy cancels the scope.
        progressJob = scope.launch {
            while (isActive) {
                updateProgress()
                delay(progressUpdateInterval)
            }
        }
    }

    private fun stopProgressUpdates() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Builds one progress snapshot from the latest fix; the tick is skipped without any event when
     * there is no active route, no fix yet or no current waypoint.
     */
    private fun updateProgress() {
        val route = activeRoute ?: return
        val location = currentLocation ?: return
        val currentWaypoint = route.currentWaypoint ?: return

        val waypointLocation = currentWaypoint.toLocation()
        val distanceToWaypoint = location.distanceTo(waypointLocation).toDouble()
        val headingToWaypoint = calculateBearing(location, waypointLocation)

        val currentSpeed = calculateCurrentSpeed()
        // Time to the next waypoint is in milliseconds; for example, 70 m at 1.4 m/s gives 50 s,
        // or 50000 ms. With a speed of zero or less, no estimate is given.
        val estimatedTimeToNext = if (currentSpeed > 0) {
            ((distanceToWaypoint / currentSpeed) * 1000).toLong()
        } else {
            null
        }

        // The current waypoint counts as remaining: with 5 waypoints and index 2, this gives 3.
        val remainingWaypoints = route.waypoints.size - route.currentWaypointIndex
        // Full route distance for display purposes
        val routeTotalDistance = totalHorizontalRouteDistance(route)

        // Live remaining distance: user position → current WP → all remaining WPs
        // Shrinks naturally as user walks toward the waypoint
        val liveRemainingDist = liveRemainingDistance(route, location)
        // Clamped so progress stays within 0 to 100 percent. Example: a 300 m route with 120 m
        // live remaining gives 180 m travelled and 60 percent; if the user is far off route and
        // 400 m remains, travelled clamps to 0.
        val distanceTraveled = (routeTotalDistance - liveRemainingDist)
            .coerceIn(0.0, routeTotalDistance)
        val overallProgress = if (routeTotalDistance > 0) {
            (distanceTraveled / routeTotalDistance) * 100
        } else {
            0.0
        }

        val progress = PIKDNavigationProgress(
            currentWaypoint = currentWaypoint,
            userLocation = location,
            distanceToNext = distanceToWaypoint,
            bearingToNext = headingToWaypoint,
            completionPercentage = overallProgress,
            estimatedTimeToNext = estimatedTimeToNext,
            currentSpeed = currentSpeed,
            totalDistance = routeTotalDistance,
            completedDistance = distanceTraveled,
            remainingDistance = liveRemainingDist,
            waypointsRemaining = remainingWaypoints
        )

        lastProgress = progress
        delegate?.navigationManagerDidUpdateProgress(this, progress)
    }

    /**
     * Marks waypoints REACHED and advances the route when the user is inside a waypoint's arrival
     * radius or has passed it along its segment; reaching the end completes navigation.
     */
    private fun checkWaypointProximity() {
        val now = System.currentTimeMillis()
        // Fixes that arrive sooner than 500 ms after the last check are ignored for arrival, so a
        // fix 300 ms after the previous check is skipped.
        if (now - lastProximityCheck < proximityCheckInterval) return
        lastProximityCheck = now

        var checkRoute = activeRoute ?: return
        val location = currentLocation ?: return

        // Bounded by the waypoint count, so one fix can mark several consecutive waypoints
        // reached, for example when the user is already past two of them, while the loop still
        // cannot run forever.
        repeat(checkRoute.waypoints.size) {
            val currentWaypoint = checkRoute.currentWaypoint ?: return
            val waypointIndex = checkRoute.currentWaypointIndex
            val reachedRadius = currentWaypoint.isWithinArrivalRadius(location)
            val passedWaypoint = hasPassedCurrentWaypoint(checkRoute, location)
            val isFinalWaypoint = waypointIndex == checkRoute.waypoints.lastIndex

            // The last waypoint counts only inside its arrival radius; projecting past it is
            // logged and ignored, so the route cannot complete from a distance.
            if (isFinalWaypoint && !reachedRadius) {
                if (passedWaypoint) {
                    val distanceMeters = location.distanceTo(currentWaypoint.toLocation())
                    println(
                        "[NavigationManager] Suppressed final waypoint completion: " +
                            "distance=${"%.1f".format(distanceMeters)}m radius=${currentWaypoint.arrivalRadius}m"
                    )
                }
                return
            }

            if (!reachedRadius && !passedWaypoint) {
                return
            }

            println("[NavigationManager] Reached waypoint: ${currentWaypoint.name}")

            val updatedWaypoints = checkRoute.waypoints.toMutableList()
            updatedWaypoints[waypointIndex] = currentWaypoint.copy(state = WaypointState.REACHED)

            val updatedRoute = checkRoute.copy(waypoints = updatedWaypoints)
            routes[updatedRoute.id] = updatedRoute
            activeRoute = updatedRoute
            emitWaypointStateChanges(checkRoute, updatedRoute)

            val totalWaypoints = updatedRoute.waypoints.size
            // Milliseconds since the route started, not since the previous waypoint; null when the
            // route has no start time.
            val timeToReach = updatedRoute.startedAt?.let { System.currentTimeMillis() - it.time }
            delegate?.navigationManagerDidReachWaypoint(
                this,
                updatedRoute.waypoints[waypointIndex],
                waypointIndex,
                totalWaypoints,
                timeToReach
            )

            // A null result ends the route; otherwise the advanced copy becomes the route checked
            // in the next iteration.
            val nextRoute = updatedRoute.advanceToNextWaypoint()
            if (nextRoute == null) {
                completeNavigation()
                return
            }

            routes[nextRoute.id] = nextRoute
            activeRoute = nextRoute
            emitWaypointStateChanges(updatedRoute, nextRoute)
            checkRoute = nextRoute
        }
    }

    /**
     * Marks the route COMPLETED with a completion time, stops the progress loop, sends the
     * arrival, completion and state events in that order, then clears activeRoute. Here only the
     * anchor-to-waypoint mappings are dropped; the geo anchor manager is not called.
     */
    private fun completeNavigation() {
        val route = activeRoute ?: return

        val completedRoute = route.copy(
            state = NavigationState.COMPLETED,
            completedAt = java.util.Date()
        )
        routes[route.id] = completedRoute

        // Clean up anchors
        route.waypoints.forEach { waypoint ->
            waypoint.anchorId?.let { anchorId ->
                anchorWaypointMap.remove(anchorId)
            }
        }

        stopProgressUpdates()

        // Notify
        delegate?.navigationManagerDidArriveDestination(this, completedRoute)
        delegate?.navigationManagerDidCompleteRoute(this, completedRoute)
        delegate?.navigationManagerDidChangeState(this, NavigationState.COMPLETED)

        activeRoute = null

        println("[NavigationManager] Completed route: ${route.name}")

        lastProgress = null
    }

    // MARK: - Anchor Management

    private suspend fun createAnchorsForRoute(
        route: PIKDNavigationPath,
        completion: (Result<Unit>) -> Unit
    ) {
        val geoAnchor = geoAnchorManager
        // Copied to a local so the null check covers every callback below even if setManagers runs
        // in the meantime.
        if (geoAnchor == null) {
            completion(Result.failure(PIKDError.AnchorCreateFailed))
            return
        }

        // Only waypoints without an anchor id get one, which makes the VPS-upgrade backfill add
        // only the missing anchors; when none are missing, the completion succeeds at once.
        val waypointsNeedingAnchors = route.waypoints.filter { it.anchorId == null }
        if (waypointsNeedingAnchors.isEmpty()) {
            completion(Result.success(Unit))
            return
        }

        // The completion is called once, from the callback that brings the count to totalCount;
        // for example, with 3 waypoints and one failure it fires on the third callback and reports
        // that failure.
        var completedCount = 0
        val totalCount = waypointsNeedingAnchors.size
        val errors = mutableListOf<PIKDError>()

        waypointsNeedingAnchors.forEach { waypoint ->
            geoAnchor.createAnchor(
                waypoint.latitude,
                waypoint.longitude,
                waypoint.altitude,
                "",
                waypoint.name
            ) { result ->
                if (result.isSuccess) {
                    val anchor = result.getOrThrow()
                    var emittedWaypoint: PIKDNavigationWaypoint? = null
                    var emittedIndex: Int? = null

                    // Each success re-reads the stored route, so anchor ids written by earlier
                    // callbacks are kept, and finds the waypoint by id, since its index may differ
                    // from when creation began. If the route is gone, nothing is stored or mapped
                    // and no delegate event is sent.
                    routes[route.id]?.let { updatedRoute ->
                        val waypointIndex = updatedRoute.waypoints.indexOfFirst { it.id == waypoint.id }
                        if (waypointIndex != -1) {
                            val updatedWaypoints = updatedRoute.waypoints.toMutableList()
                            updatedWaypoints[waypointIndex] = updatedWaypoints[waypointIndex].copy(anchorId = anchor.id)

                            val finalRoute = updatedRoute.copy(waypoints = updatedWaypoints)
                            routes[route.id] = finalRoute
                            // activeRoute follows, or the next location fix would write its copy,
                            // without this anchor id, back over the stored route.
                            if (activeRoute?.id == route.id) activeRoute = finalRoute

                            // Records the waypoint's position, not its id; later lookups by anchor
                            // check this index against the stored route's size.
                            anchorWaypointMap[anchor.id] = Pair(route.id, waypointIndex)

                            emittedWaypoint = updatedWaypoints[waypointIndex]
                            emittedIndex = waypointIndex
                        }
                    }

                    // The delegate is called only when a waypoint was actually updated, using the
                    // waypoint copy that carries the new anchor id.
                    emittedWaypoint?.let { waypointValue ->
                        emittedIndex?.let { indexValue ->
                            delegate?.navigationManagerDidAddWaypointAnchor(
                                this,
                                anchor.id,
                                waypointValue,
                                indexValue,
                                route.id
                            )
                        }
                    }
                } else if (result.isFailure) {
                    val error = result.exceptionOrNull() as? PIKDError
                        ?: PIKDError.AnchorCreateFailed
                    errors.add(error)
                    println("[NavigationManager] Failed to create anchor for ${waypoint.name}: $error")
                }

                completedCount++
                if (completedCount == totalCount) {
                    if (errors.isEmpty()) {
                        completion(Result.success(Unit))
                    } else {
                        // Only the first error is passed on; the rest were only logged above.
                        completion(Result.failure(errors.first()))
                    }
                }
            }
        }
    }

    /**
     * Removes the geo anchors named by the given copy's waypoints along with their mappings, then
     * clears every anchor id on the stored route, which may be a newer copy than the argument.
     * Without a GeoAnchorManager it returns before touching either.
     */
    private fun cleanupRouteAnchors(route: PIKDNavigationPath) {
        val geoAnchor = geoAnchorManager ?: return

        route.waypoints.forEach { waypoint ->
            waypoint.anchorId?.let { anchorId ->
                geoAnchor.removeAnchor(anchorId)
                anchorWaypointMap.remove(anchorId)
            }
        }

        // Update route to remove anchor IDs
        val storedRoute = routes[route.id]
        if (storedRoute != null) {
            val updatedWaypoints = storedRoute.waypoints.map { it.copy(anchorId = null) }
            val updatedRoute = storedRoute.copy(waypoints = updatedWaypoints)
            routes[route.id] = updatedRoute

            if (activeRoute?.id == route.id) {
                activeRoute = updatedRoute
            }
        }
    }

    /**
     * Only resynchronises activeRoute with the stored copy when the anchor belongs to the active
     * route; apart from its id, the resolved anchor is not used.
     */
    fun handleAnchorResolved(anchor: PIKDAnchor) {
        val (routeId, waypointIndex) = anchorWaypointMap[anchor.id] ?: return
        val storedRoute = routes[routeId] ?: return

        // Indexes beyond the route's current size are ignored.
        if (waypointIndex >= storedRoute.waypoints.size) return

        if (activeRoute?.id == routeId) {
            activeRoute = storedRoute
        }
    }

    /**
     * Drops only the mapping; the waypoint keeps its anchor id in the stored route.
     */
    fun handleAnchorRemoved(anchorId: String) {
        anchorWaypointMap.remove(anchorId)
    }

    /**
     * Returns the waypoint as currently stored at the recorded index, or null when the anchor is
     * unknown, the route is gone or the index is out of range.
     */
    fun getWaypointByAnchorId(anchorId: String): Pair<PIKDNavigationWaypoint, Int>? {
        val (routeId, waypointIndex) = anchorWaypointMap[anchorId] ?: return null
        val route = routes[routeId] ?: return null
        if (waypointIndex >= route.waypoints.size) return null
        return Pair(route.waypoints[waypointIndex], waypointIndex)
    }

    // MARK: - Helper Methods

    /**
     * Live remaining distance: user's GPS position → current waypoint → all remaining waypoints.
     * Shrinks as the user walks toward the current waypoint.
     */
    private fun liveRemainingDistance(route: PIKDNavigationPath, location: Location): Double {
        // A route already past its last waypoint has no distance left.
        if (route.currentWaypointIndex >= route.waypoints.size) return 0.0

        // Distance from current location to the active waypoint
        var remaining = location.distanceTo(
            route.waypoints[route.currentWaypointIndex].toLocation()
        ).toDouble()

        // Plus all waypoint-to-waypoint segments for remaining waypoints
        if (route.currentWaypointIndex < route.waypoints.size - 1) {
            // For 4 waypoints with current index 1, this adds segments 1→2 and 2→3 to the distance
            // from the user to waypoint 1.
            for (i in route.currentWaypointIndex until route.waypoints.size - 1) {
                remaining += route.waypoints[i].toLocation()
                    .distanceTo(route.waypoints[i + 1].toLocation()).toDouble()
            }
        }
        return remaining
    }

    /** Total route distance in meters (waypoint-to-waypoint, ignoring altitude). */
    private fun totalHorizontalRouteDistance(route: PIKDNavigationPath): Double {
        if (route.waypoints.size < 2) return 0.0

        var total = 0.0
        // Sums consecutive legs only; for three waypoints 100 m and 150 m apart, the total is 250
        // m whatever the user's position.
        for (i in 0 until route.waypoints.size - 1) {
            val from = route.waypoints[i].toLocation()
            val to = route.waypoints[i + 1].toLocation()
            total += from.distanceTo(to).toDouble()
        }
        return total
    }

    /**
     * Checks if the user has passed the current waypoint by projecting their position
     * onto the segment between previous waypoint and current waypoint.
     * Returns true if the projection is past the current waypoint and within arrival radius.
     */
    private fun hasPassedCurrentWaypoint(route: PIKDNavigationPath, userLocation: Location): Boolean {
        val currentWP = route.currentWaypoint ?: return false
        val wpIndex = route.currentWaypointIndex

        // Case 1: We have a previous waypoint to form a segment: prev → current
        if (wpIndex > 0) {
            val prevWP = route.waypoints[wpIndex - 1]
            val projection = project(
                coordinate = com.seldetia.ar.models.Coordinate(userLocation.latitude, userLocation.longitude),
                segmentStart = prevWP.coordinate,
                segmentEnd = currentWP.coordinate
            ) ?: return false

            // Passing means the projection reaches or goes beyond the end of the segment from the
            // previous waypoint, while staying close to the line. Example: on a 100 m segment, a
            // user 105 m along and 3 m off the line with a 5 m radius has passed.
            return projection.alongTrackDistance >= projection.segmentLength &&
                projection.crossTrackDistance <= currentWP.arrivalRadius
        }

        // Case 2: First waypoint (start point) — project onto the segment start → next waypoint
        if (route.waypoints.size <= 1) return false
        // The start waypoint has no predecessor, so the first leg is used instead, and any
        // positive progress along it counts as passing the start.
        val nextWP = route.waypoints[1]

        val projection = project(
            coordinate = com.seldetia.ar.models.Coordinate(userLocation.latitude, userLocation.longitude),
            segmentStart = currentWP.coordinate,
            segmentEnd = nextWP.coordinate
        ) ?: return false

        // Passed the start point: ahead of start along the first segment, within radius of start
        return projection.alongTrackDistance > 0 &&
            projection.crossTrackDistance <= currentWP.arrivalRadius
    }

    /**
     * Meters in the local flat frame: alongTrackDistance is negative before the start and exceeds
     * segmentLength past the end, and crossTrackDistance is the perpendicular offset from the
     * line.
     */
    private data class SegmentProjection(
        val alongTrackDistance: Double,
        val crossTrackDistance: Double,
        val segmentLength: Double
    )

    /**
     * Projects a coordinate onto the line through two others in a flat frame centred on
     * segmentStart, giving the distance along the line and the distance off it.
     */
    private fun project(
        coordinate: com.seldetia.ar.models.Coordinate,
        segmentStart: com.seldetia.ar.models.Coordinate,
        segmentEnd: com.seldetia.ar.models.Coordinate
    ): SegmentProjection? {
        val start = localPoint(segmentStart, segmentStart)
        val end = localPoint(segmentEnd, segmentStart)
        val current = localPoint(coordinate, segmentStart)

        val segmentX = end.first - start.first
        val segmentY = end.second - start.second
        val segmentLength = kotlin.math.hypot(segmentX, segmentY)
        /**
         * Both ends mapping to the same point yields null, which callers treat as not passed.
         */
        if (segmentLength <= 0) return null

        val currentX = current.first - start.first
        val currentY = current.second - start.second
        /**
         * Dot product divided by length gives the signed distance of the user's point along the
         * segment direction.
         */
        val alongTrackDistance = (currentX * segmentX + currentY * segmentY) / segmentLength

        /**
         * The foot point lies on the infinite line, not clamped to the segment, so
         * crossTrackDistance stays perpendicular even beyond either end.
         */
        val projectedX = start.first + (alongTrackDistance / segmentLength) * segmentX
        val projectedY = start.second + (alongTrackDistance / segmentLength) * segmentY
        val crossTrackDistance = kotlin.math.hypot(current.first - projectedX, current.second - projectedY)

        return SegmentProjection(
            alongTrackDistance = alongTrackDistance,
            crossTrackDistance = crossTrackDistance,
            segmentLength = segmentLength
        )
    }

    /**
     * Equirectangular approximation around origin: x is east and y is north, in meters. For
     * example, 0.001 degrees of latitude is about 111.2 m, and longitude is scaled by the cosine
     * of the origin's latitude, so at 60 degrees it gives half as many meters per degree.
     */
    private fun localPoint(
        coordinate: com.seldetia.ar.models.Coordinate,
        origin: com.seldetia.ar.models.Coordinate
    ): Pair<Double, Double> {
        val earthRadius = 6_371_000.0
        val originLatRad = Math.toRadians(origin.latitude)
        val deltaLatRad = Math.toRadians(coordinate.latitude - origin.latitude)
        val deltaLonRad = Math.toRadians(coordinate.longitude - origin.longitude)
        return Pair(
            deltaLonRad * Math.cos(originLatRad) * earthRadius,
            deltaLatRad * earthRadius
        )
    }

    /**
     * Initial great-circle bearing from one location to another, in degrees clockwise from north.
     */
    private fun calculateBearing(from: Location, to: Location): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lon1 = Math.toRadians(from.longitude)
        val lat2 = Math.toRadians(to.latitude)
        val lon2 = Math.toRadians(to.longitude)

        val dLon = lon2 - lon1
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)

        var bearing = atan2(y, x)
        bearing = Math.toDegrees(bearing)

        // atan2 yields −180 to 180 degrees; adding 360 and taking the remainder maps it to 0 up to
        // 360, so −90 becomes 270.
        return (bearing + 360) % 360
    }

    private fun calculateCurrentSpeed(): Double {
        val current = currentLocation
        val previous = previousLocation

        if (current == null || previous == null) {
            return averageWalkingSpeed
        }

        val distance = current.distanceTo(previous).toDouble()
        // Location.time is in milliseconds, so this is the interval in seconds.
        val timeInterval = (current.time - previous.time) / 1000.0

        // Fixes with equal or reversed timestamps give no interval, so the device-reported speed
        // is used when present, otherwise 1.4 m/s.
        if (timeInterval <= 0) {
            return if (current.hasSpeed() && current.speed >= 0) {
                current.speed.toDouble()
            } else {
                averageWalkingSpeed
            }
        }

        val calculatedSpeed = distance / timeInterval

        // A reported speed from 0 up to under 50 m/s takes precedence over the computed one.
        // Example: 14 m between fixes 10 s apart gives 1.4 m/s when the fix reports no speed.
        return if (current.hasSpeed() && current.speed >= 0 && current.speed < 50) {
            current.speed.toDouble()
        } else {
            calculatedSpeed
        }
    }

    // MARK: - Cleanup

    fun destroy() {
        // After the scope is cancelled, coroutines launched by later calls, such as anchor
        // creation or progress loops, do not run.
        stopNavigation()
        scope.cancel()
    }

    /**
     * Matches waypoints by id, so index shifts between the two copies raise no false events;
     * waypoints found only in the updated copy are skipped, and the reported index is the one in
     * the updated copy.
     */
    private fun emitWaypointStateChanges(
        previousRoute: PIKDNavigationPath,
        updatedRoute: PIKDNavigationPath
    ) {
        val previousById = previousRoute.waypoints.associateBy { it.id }
        updatedRoute.waypoints.forEachIndexed { index, waypoint ->
            val previous = previousById[waypoint.id] ?: return@forEachIndexed
            if (previous.state != waypoint.state) {
                delegate?.navigationManagerDidUpdateWaypoint(
                    this,
                    waypoint,
                    index,
                    previous.state
                )
            }
        }
    }
}

private fun Double.toRadians(): Double = this * PI / 180.0
private fun Double.toDegrees(): Double = this * 180.0 / PI
