/*
 * Resolves hit tests aimed at the centre of the screen against ARCore frames. Callers queue
 * requests, from any thread, through the two request methods, and each one waits until the next
 * processFrame call runs it against that frame and passes a success or failure Result to its
 * completion. The viewport size set by updateViewport gives the centre point, so it must be
 * non-zero before processFrame runs, or the pending requests fail. hasCenterPlaneHit runs the same
 * plane test right away without touching either queue.
 */
package com.seldetia.ar.core.ar

import android.util.Size
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Session
import java.util.concurrent.ConcurrentLinkedQueue

class SceneSessionManager {
    private var session: Session? = null
    /**
     * A zero width or height means the viewport is not ready: hasCenterPlaneHit then returns
     * false, and processFrame fails each queued request.
     */
    private var viewportSize: Size = Size(0, 0)
    /**
     * Concurrent queues let requests be added on one thread while processFrame drains them on
     * another.
     */
    private val pendingHitTests = ConcurrentLinkedQueue<SurfacePlacementRequest>()
    private val pendingInstantHitTests = ConcurrentLinkedQueue<InstantPlacementRequest>()

    fun updateSession(session: Session) {
        this.session = session
    }

    fun updateViewport(width: Int, height: Int) {
        // For example, 1080 by 1920 puts the hit-test point at (540.0, 960.0).
        viewportSize = Size(width, height)
    }

    fun requestCenterHitTest(completion: (Result<HitResult>) -> Unit) {
        // The hit test aims at the viewport's centre when the frame is processed, so a request
        // queued before updateViewport still hits the centre once the viewport is set.
        pendingHitTests.add(SurfacePlacementRequest(completion = completion))
    }

    fun requestCenterInstantPlacementHitTest(
        approximateDistanceMeters: Float,
        completion: (Result<HitResult>) -> Unit
    ) {
        pendingInstantHitTests.add(
            InstantPlacementRequest(
                approximateDistanceMeters = approximateDistanceMeters,
                completion = completion
            )
        )
    }

    fun hasCenterPlaneHit(frame: Frame): Boolean {
        if (viewportSize.width == 0 || viewportSize.height == 0) {
            return false
        }
        val hits = frame.hitTest(
            viewportSize.width / 2f,
            viewportSize.height / 2f
        )
        // A hit only counts if it lands on a plane and its pose lies inside that plane's polygon,
        // not merely on the plane's infinite extent.
        return hits.any { hit ->
            val trackable = hit.trackable
            trackable is Plane && trackable.isPoseInPolygon(hit.hitPose)
        }
    }

    // Drains all queued surface requests first, then the instant placement requests, against this frame.
    fun processFrame(frame: Frame) {
        // Polling until empty removes each request before its completion runs, so each completion
        // is called once, and requests added during the loop are handled in the same pass.
        while (true) {
            val request = pendingHitTests.poll() ?: break
            // A failed request is not put back in the queue, so it is not retried on a later
            // frame.
            if (viewportSize.width == 0 || viewportSize.height == 0) {
                request.completion(Result.failure(IllegalStateException("Viewport not ready")))
                continue
            }

            val hits = frame.hitTest(viewportSize.width / 2f, viewportSize.height / 2f)
            val hit = hits.firstOrNull { result ->
                val trackable = result.trackable
                trackable is Plane && trackable.isPoseInPolygon(result.hitPose)
            }

            if (hit != null) {
                request.completion(Result.success(hit))
            } else {
                request.completion(Result.failure(IllegalStateException("Plane not found")))
            }
        }
        while (true) {
            val request = pendingInstantHitTests.poll() ?: break
            if (viewportSize.width == 0 || viewportSize.height == 0) {
                request.completion(Result.failure(IllegalStateException("Viewport not ready")))
                continue
            }

            val hits = frame.hitTestInstantPlacement(
                viewportSize.width / 2f,
                viewportSize.height / 2f,
                request.approximateDistanceMeters
            )
            // Instant placement results are not filtered by trackable type, so the first result is
            // accepted as it is.
            val hit = hits.firstOrNull()
            if (hit != null) {
                request.completion(Result.success(hit))
            } else {
                request.completion(Result.failure(IllegalStateException("Instant placement point not found")))
            }
        }
    }

    private data class SurfacePlacementRequest(
        val completion: (Result<HitResult>) -> Unit
    )

    private data class InstantPlacementRequest(
        val approximateDistanceMeters: Float,
        val completion: (Result<HitResult>) -> Unit
    )
}
