/*
 * Stores navigation routes either as JSON strings in a private SharedPreferences file or as one
 * JSON file per route under the app's files directory, with the backend chosen at construction.
 * Routes become StoredRouteData before encoding and are rebuilt after decoding. A
 * ConcurrentHashMap cache is filled lazily on the first read, search or statistics call by walking
 * the stored ID list. Saves write to storage first and then to the cache, while deletes drop the
 * cache entry first. The SharedPreferences backend keeps a separate ID-set index beside the
 * per-route keys, whereas the file backend derives IDs from file names.
 */
package com.seldetia.ar.services

import android.content.Context
import android.content.SharedPreferences
import com.seldetia.ar.models.NavigationState
import com.seldetia.ar.models.PIKDNavigationPath
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists navigation routes for saving and reloading routes.
 */
class NavigationPersistenceManager(
    private val context: Context,
    private val backend: StorageBackend = StorageBackend.SHARED_PREFERENCES
) {
    /**
     * ROUTE_PREFIX plus the route id forms each preference key, so id "a" is stored under
     * "route_a", and ROUTE_INDEX_KEY holds the string set of all saved ids.
     */
    companion object {
        private const val PREFS_NAME = "com.seldetia.ar.navigation_routes"
        private const val ROUTES_DIRECTORY = "navigation_routes"
        private const val ROUTE_PREFIX = "route_"
        private const val ROUTE_INDEX_KEY = "route_index"
    }

    // SharedPreferences
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // File system
    private val routesDirectory: File by lazy {
        // The directory is created on first access of this property, so every file-backend call
        // may create it.
        File(context.filesDir, ROUTES_DIRECTORY).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    // JSON serializer
    private val json = Json {
        // ignoreUnknownKeys lets stored or imported JSON carrying fields StoredRouteData lacks
        // still decode.
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    // In-memory cache (thread-safe)
    private val routeCache = ConcurrentHashMap<String, PIKDNavigationPath>()
    /**
     * Set to true before the cache is filled, so the loadRoute calls made during filling return
     * without starting another fill.
     */
    private var isCacheLoaded = false

    // --- Route Persistence ---

    /**
     * Save a single route
     */
    @Throws(IOException::class)
    fun saveRoute(route: PIKDNavigationPath) {
        val storedData = routeToStoredData(route)

        when (backend) {
            StorageBackend.SHARED_PREFERENCES -> saveToSharedPreferences(route.id, storedData)
            StorageBackend.FILE_SYSTEM -> saveToFileSystem(route.id, storedData)
        }
        // The cache is updated only after the storage write, so a route whose write throws is
        // not listed as saved.
        routeCache[route.id] = route

        println("[NavigationPersistenceManager] Saved route: ${route.name} (${route.id})")
    }

    /**
     * Save multiple routes at once
     */
    @Throws(IOException::class)
    fun saveRoutes(routes: List<PIKDNavigationPath>) {
        // Routes are saved one at a time, so an IOException stops the loop but leaves the routes
        // saved before it in storage and cache.
        routes.forEach { saveRoute(it) }
    }

    /**
     * Load a route by ID
     */
    fun loadRoute(id: String): PIKDNavigationPath? {
        // ensureCacheLoaded itself calls loadRoute for every stored id, so the first call of any
        // reader pulls the whole store into memory.
        ensureCacheLoaded()

        // Check cache first
        routeCache[id]?.let { return it }

        // Load from storage
        val storedData = when (backend) {
            StorageBackend.SHARED_PREFERENCES -> loadFromSharedPreferences(id)
            StorageBackend.FILE_SYSTEM -> loadFromFileSystem(id)
        } ?: return null

        // An unknown state name makes this throw out of loadRoute rather than return null, while
        // decode failures were already turned into null above.
        val route = storedDataToRoute(storedData)
        routeCache[id] = route

        return route
    }

    /**
     * Load all routes
     */
    fun loadAllRoutes(): List<PIKDNavigationPath> {
        ensureCacheLoaded()
        // Returns a copied list, so later cache changes do not alter it.
        return routeCache.values.toList()
    }

    /**
     * Load all route IDs
     */
    fun loadAllRouteIds(): List<String> {
        // Reads storage rather than the cache, so the list may include ids whose data no longer
        // decodes.
        return when (backend) {
            StorageBackend.SHARED_PREFERENCES -> loadRouteIdsFromSharedPreferences()
            StorageBackend.FILE_SYSTEM -> loadRouteIdsFromFileSystem()
        }
    }

    /**
     * Delete a route by ID
     */
    fun deleteRoute(id: String): Boolean {
        // The cache entry is removed even when the storage delete reports false.
        routeCache.remove(id)

        val deleted = when (backend) {
            StorageBackend.SHARED_PREFERENCES -> deleteFromSharedPreferences(id)
            StorageBackend.FILE_SYSTEM -> deleteFromFileSystem(id)
        }

        if (deleted) {
            println("[NavigationPersistenceManager] Deleted route: $id")
        }

        return deleted
    }

    /**
     * Delete all routes
     */
    fun deleteAllRoutes() {
        routeCache.clear()

        when (backend) {
            StorageBackend.SHARED_PREFERENCES -> {
                // clear() removes every key in this preferences file, including the route index.
                sharedPreferences.edit().clear().apply()
            }
            StorageBackend.FILE_SYSTEM -> {
                // Every file in the directory is deleted, not only .json files, and listFiles
                // gives null when the directory cannot be listed.
                routesDirectory.listFiles()?.forEach { file ->
                    file.delete()
                }
            }
        }

        println("[NavigationPersistenceManager] Deleted all routes")
    }

    /**
     * Search routes by name or description
     */
    fun searchRoutes(query: String): List<PIKDNavigationPath> {
        ensureCacheLoaded()
        // Both sides are lowercased the same way, so "Park" matches a route named "City park
        // walk". A null description never matches.
        val lowercaseQuery = query.lowercase()

        return routeCache.values.filter { route ->
            route.name.lowercase().contains(lowercaseQuery) ||
                    (route.description?.lowercase()?.contains(lowercaseQuery) == true)
        }
    }

    /**
     * Get routes by state
     */
    fun routesByState(state: NavigationState): List<PIKDNavigationPath> {
        ensureCacheLoaded()
        return routeCache.values.filter { it.state == state }
    }

    /**
     * Get completed routes
     */
    fun completedRoutes(): List<PIKDNavigationPath> = routesByState(NavigationState.COMPLETED)

    /**
     * Get route statistics
     */
    fun getStatistics(): RouteStatistics {
        ensureCacheLoaded()
        val allRoutes = routeCache.values
        val completedRoutes = allRoutes.filter { it.state == NavigationState.COMPLETED }

        val totalDistance = allRoutes.sumOf { it.totalDistance }
        // For routes of 100.0 and 300.0 the total is 400.0 and the average 200.0, and an empty
        // cache gives 0.0 instead of dividing by zero.
        val averageDistance = if (allRoutes.isNotEmpty()) totalDistance / allRoutes.size else 0.0

        // Completed routes without a duration are skipped. Durations 1000 and 2001 average 1500.5,
        // which toLong truncates to 1500, and null means no durations at all.
        val completionTimes = completedRoutes.mapNotNull { it.duration }
        val averageCompletionTime = if (completionTimes.isNotEmpty()) {
            completionTimes.average().toLong()
        } else {
            null
        }

        return RouteStatistics(
            totalRoutes = allRoutes.size,
            completedRoutes = completedRoutes.size,
            totalDistance = totalDistance,
            averageRouteDistance = averageDistance,
            averageCompletionTime = averageCompletionTime
        )
    }

    // --- Import/Export ---

    /**
     * Export route to JSON string
     */
    fun exportRoute(id: String): String? {
        // Goes through loadRoute, so it may fill the cache or read storage for a route not yet
        // cached.
        val route = loadRoute(id) ?: return null
        val storedData = routeToStoredData(route)
        return json.encodeToString(StoredRouteData.serializer(), storedData)
    }

    /**
     * Export all routes to JSON string
     */
    fun exportAllRoutes(): String {
        val routes = loadAllRoutes()
        val storedDataList = routes.map { routeToStoredData(it) }
        return json.encodeToString(ListSerializer(StoredRouteData.serializer()), storedDataList)
    }

    /**
     * Import route from JSON string
     */
    fun importRoute(jsonString: String): PIKDNavigationPath? {
        return try {
            // Malformed JSON, an unknown state name or an IOException from saveRoute all end in
            // the catch below and yield null.
            val storedData = json.decodeFromString(StoredRouteData.serializer(), jsonString)
            val route = storedDataToRoute(storedData)
            saveRoute(route)
            route
        } catch (e: Exception) {
            println("[NavigationPersistenceManager] Failed to import route: ${e.message}")
            null
        }
    }

    /**
     * Import routes from JSON string (array)
     */
    fun importRoutes(jsonString: String): List<PIKDNavigationPath> {
        return try {
            val storedDataList = json.decodeFromString(
                ListSerializer(StoredRouteData.serializer()),
                jsonString
            )
            // A route that fails is logged and dropped while the rest still import, whereas JSON
            // that is not a valid array yields an empty list with nothing saved.
            storedDataList.mapNotNull { storedData ->
                try {
                    val route = storedDataToRoute(storedData)
                    saveRoute(route)
                    route
                } catch (e: Exception) {
                    println("[NavigationPersistenceManager] Failed to import route: ${e.message}")
                    null
                }
            }
        } catch (e: Exception) {
            println("[NavigationPersistenceManager] Failed to import routes: ${e.message}")
            emptyList()
        }
    }

    // --- Cache Management ---

    private fun ensureCacheLoaded() {
        if (isCacheLoaded) return

        // Setting the flag first is what keeps the nested loadRoute calls from re-entering this
        // method.
        isCacheLoaded = true
        val routeIds = loadAllRouteIds()
        routeIds.forEach { id ->
            loadRoute(id)
        }
    }

    /**
     * Clear in-memory cache (routes remain on disk)
     */
    fun clearCache() {
        routeCache.clear()
        // Resetting the flag makes the next reader refill the cache from storage.
        isCacheLoaded = false
    }

    /**
     * Reload cache from storage
     */
    fun reloadCache() {
        clearCache()
        ensureCacheLoaded()
    }

    // --- SharedPreferences Backend ---

    private fun saveToSharedPreferences(id: String, data: StoredRouteData) {
        val jsonString = json.encodeToString(StoredRouteData.serializer(), data)
        // The route entry and the index are written in two separate asynchronous edits, with the
        // route before the index.
        sharedPreferences.edit()
            .putString("$ROUTE_PREFIX$id", jsonString)
            .apply()

        // Update index
        val existingIds = loadRouteIdsFromSharedPreferences().toMutableSet()
        // The stored set is copied into a new mutable set before changing it, and adding an id
        // already present leaves the index unchanged.
        existingIds.add(id)
        sharedPreferences.edit()
            .putStringSet(ROUTE_INDEX_KEY, existingIds)
            .apply()
    }

    private fun loadFromSharedPreferences(id: String): StoredRouteData? {
        // A missing key returns null at once, and a value that fails to decode is logged and also
        // returns null.
        val jsonString = sharedPreferences.getString("$ROUTE_PREFIX$id", null) ?: return null
        return try {
            json.decodeFromString(StoredRouteData.serializer(), jsonString)
        } catch (e: Exception) {
            println("[NavigationPersistenceManager] Failed to decode route $id: ${e.message}")
            null
        }
    }

    private fun deleteFromSharedPreferences(id: String): Boolean {
        // When the key is absent nothing is written and the index is left as it is.
        val exists = sharedPreferences.contains("$ROUTE_PREFIX$id")
        if (exists) {
            sharedPreferences.edit()
                .remove("$ROUTE_PREFIX$id")
                .apply()

            // Update index
            val existingIds = loadRouteIdsFromSharedPreferences().toMutableSet()
            existingIds.remove(id)
            sharedPreferences.edit()
                .putStringSet(ROUTE_INDEX_KEY, existingIds)
                .apply()
        }
        return exists
    }

    private fun loadRouteIdsFromSharedPreferences(): List<String> {
        // The index is a set, so the id order of the returned list carries no meaning.
        return sharedPreferences.getStringSet(ROUTE_INDEX_KEY, emptySet())?.toList() ?: emptyList()
    }

    // --- File System Backend ---

    private fun routeFile(id: String): File? {
        // Canonical paths resolve "..", so id "../x" lands outside the base and gives null. The
        // trailing separator stops a sibling folder such as "navigation_routes2" from passing the
        // prefix test.
        val base = routesDirectory.canonicalFile
        val file = File(base, "$id.json").canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    private fun saveToFileSystem(id: String, data: StoredRouteData) {
        // Throwing here makes saveRoute skip its cache update for an id that resolves outside the
        // directory.
        val file = routeFile(id) ?: throw IOException("Invalid route id: $id")
        val jsonString = json.encodeToString(StoredRouteData.serializer(), data)
        file.writeText(jsonString)
    }

    private fun loadFromFileSystem(id: String): StoredRouteData? {
        val file = routeFile(id) ?: return null
        // A missing file is treated like a missing route, not as an error.
        if (!file.exists()) return null

        return try {
            val jsonString = file.readText()
            json.decodeFromString(StoredRouteData.serializer(), jsonString)
        } catch (e: Exception) {
            println("[NavigationPersistenceManager] Failed to load route $id: ${e.message}")
            null
        }
    }

    private fun deleteFromFileSystem(id: String): Boolean {
        val file = routeFile(id) ?: return false
        // Returns false when the id is rejected, the file is absent or the delete fails.
        return file.exists() && file.delete()
    }

    private fun loadRouteIdsFromFileSystem(): List<String> {
        // Any .json file in the directory counts as a route, and its id is the name without the
        // extension, so "a.json" gives "a".
        return routesDirectory.listFiles()
            ?.filter { it.extension == "json" }
            ?.map { it.nameWithoutExtension }
            ?: emptyList()
    }

    // --- Conversion Helpers ---

    private fun routeToStoredData(route: PIKDNavigationPath): StoredRouteData {
        // Dates are stored as epoch milliseconds and the state as its enum name, which
        // storedDataToRoute turns back with Date and valueOf.
        return StoredRouteData(
            id = route.id,
            name = route.name,
            waypoints = route.waypoints,
            description = route.description,
            totalDistance = route.totalDistance,
            completedDistance = route.completedDistance,
            remainingDistance = route.remainingDistance,
            currentWaypointIndex = route.currentWaypointIndex,
            completionPercentage = route.completionPercentage,
            state = route.state.name,
            startedAt = route.startedAt?.time,
            completedAt = route.completedAt?.time,
            duration = route.duration,
            metadata = route.metadata,
            createdAt = route.createdAt.time
        )
    }

    /**
     * Remaining distance, completion percentage and duration are stored but not passed back here:
     * the route derives them. An unknown state name makes valueOf throw IllegalArgumentException.
     */
    private fun storedDataToRoute(data: StoredRouteData): PIKDNavigationPath {
        return PIKDNavigationPath(
            id = data.id,
            name = data.name,
            waypoints = data.waypoints,
            currentWaypointIndex = data.currentWaypointIndex,
            state = NavigationState.valueOf(data.state),
            totalDistance = data.totalDistance,
            completedDistance = data.completedDistance,
            startedAt = data.startedAt?.let { Date(it) },
            completedAt = data.completedAt?.let { Date(it) },
            createdAt = Date(data.createdAt),
            description = data.description,
            metadata = data.metadata
        )
    }
}
