// Stand-in for ARCore's com.google.ar.core.TrackingFailureReason (ARCore needs an AR-capable phone; this
// package simulates one, see SimulatedDevice). NONE while the camera tracks.
package com.google.ar.core

enum class TrackingFailureReason { NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE }
