// Stand-in for ARCore's com.google.ar.core.exceptions.UnsupportedConfigurationException (ARCore needs an
// AR-capable phone; this package simulates one). Session.configure throws it for a mode the simulated
// device does not support (SimulatedDevice.depthSupported / geospatialSupported).
package com.google.ar.core.exceptions

class UnsupportedConfigurationException(message: String) : RuntimeException(message)
