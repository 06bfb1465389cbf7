// Stand-in for ARCore's com.google.ar.core.Earth (ARCore's Geospatial API needs an AR-capable phone with
// GPS and Google's VPS servers; this package simulates one, see SimulatedDevice).
//
// Session.earth is non-null only while the session's config has geospatialMode ENABLED. On each
// Session.update() Earth reads the device's position from android.location.LocationManager's last known
// location (GPS_PROVIDER, else FUSED_PROVIDER, else NETWORK_PROVIDER; Robolectric's ShadowLocationManager
// .setLastKnownLocation / simulateLocation sets it):
//  - earthState is SimulatedDevice.earthState (ENABLED by default); any other state gives STOPPED;
//  - trackingState is TRACKING when there is a location and the camera tracks, else PAUSED;
//  - cameraGeospatialPose: latitude/longitude from the location, altitude from it (0 without one),
//    heading from the camera's yaw (world -Z is north, +X east), horizontalAccuracy = Location.accuracy
//    (10 m without one), verticalAccuracy = Location.verticalAccuracyMeters (else the horizontal one),
//    headingAccuracy = Location.bearingAccuracyDegrees (else SimulatedDevice.headingAccuracyDegrees).
// createAnchor places the anchor at the local east/north/up offset of its coordinate from the device (flat
// earth around the device, fine for the short ranges of AR), the device being where the camera is; the
// anchor becomes TRACKING on a later update while Earth tracks.
package com.google.ar.core

import android.content.Context
import android.location.Location
import android.location.LocationManager
import kotlin.math.atan2
import kotlin.math.cos

class Earth internal constructor(private val session: Session, private val context: Context) {
    enum class EarthState { ENABLED, ERROR_INTERNAL, ERROR_NOT_AUTHORIZED, ERROR_RESOURCE_EXHAUSTED }

    @Volatile
    var earthState: EarthState = SimulatedDevice.earthState
        private set

    @Volatile
    var trackingState: TrackingState = TrackingState.PAUSED
        private set

    @Volatile
    var cameraGeospatialPose: GeospatialPose = GeospatialPose(0.0, 0.0, 0.0, 0.0, Double.MAX_VALUE, Double.MAX_VALUE, 180.0)
        private set

    /** The last fix: the device's geospatial pose and where the camera was in the world then. */
    @Volatile
    private var fixCameraTranslation: FloatArray? = null

    fun createAnchor(latitude: Double, longitude: Double, altitude: Double, eusQuaternion: FloatArray): Anchor {
        check(earthState == EarthState.ENABLED) { "Earth is not enabled: $earthState" }
        val anchor = Anchor(Pose.IDENTITY)
        anchor.geoTarget = doubleArrayOf(latitude, longitude, altitude)
        anchor.geoRotation = eusQuaternion.copyOf(4)
        if (trackingState == TrackingState.TRACKING) place(anchor)
        session.track(anchor)
        return anchor
    }

    /** Puts a geo anchor at its east/north/up offset from the last fix. */
    internal fun place(anchor: Anchor) {
        val target = anchor.geoTarget ?: return
        val cam = fixCameraTranslation ?: return
        val device = cameraGeospatialPose
        val north = Math.toRadians(target[0] - device.latitude) * EARTH_RADIUS_M
        val east = Math.toRadians(target[1] - device.longitude) * EARTH_RADIUS_M * cos(Math.toRadians(device.latitude))
        val up = target[2] - device.altitude
        anchor.pose = Pose(
            floatArrayOf(cam[0] + east.toFloat(), cam[1] + up.toFloat(), cam[2] - north.toFloat()),
            anchor.geoRotation ?: floatArrayOf(0f, 0f, 0f, 1f)
        )
        anchor.geoPlaced = true
    }

    internal fun update(cameraPose: Pose, cameraTrackingState: TrackingState) {
        earthState = SimulatedDevice.earthState
        if (earthState != EarthState.ENABLED) {
            trackingState = TrackingState.STOPPED
            return
        }
        val location = lastKnownLocation()
        if (location == null || cameraTrackingState != TrackingState.TRACKING) {
            trackingState = TrackingState.PAUSED
            return
        }
        val forward = cameraPose.rotateVector(floatArrayOf(0f, 0f, -1f))
        val heading = (Math.toDegrees(atan2(forward[0].toDouble(), -forward[2].toDouble())) + 360.0) % 360.0
        val horizontal = if (location.hasAccuracy()) location.accuracy.toDouble() else 10.0
        cameraGeospatialPose = GeospatialPose(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = if (location.hasAltitude()) location.altitude else 0.0,
            heading = heading,
            horizontalAccuracy = horizontal,
            verticalAccuracy = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else horizontal,
            headingAccuracy = if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees.toDouble() else SimulatedDevice.headingAccuracyDegrees,
        )
        fixCameraTranslation = cameraPose.translation
        trackingState = TrackingState.TRACKING
    }

    private fun lastKnownLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
            if (location != null) return location
        }
        return null
    }

    private companion object {
        const val EARTH_RADIUS_M = 6_371_008.8
    }
}
