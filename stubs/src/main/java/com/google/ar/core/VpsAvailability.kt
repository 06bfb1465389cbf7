// Stand-in for ARCore's com.google.ar.core.VpsAvailability (ARCore needs an AR-capable phone and Google's
// VPS servers). The simulated answer is SimulatedDevice.vpsAvailability (AVAILABLE unless a run changes it).
package com.google.ar.core

enum class VpsAvailability { UNKNOWN, AVAILABLE, UNAVAILABLE, ERROR_NETWORK_CONNECTION, ERROR_INTERNAL }
