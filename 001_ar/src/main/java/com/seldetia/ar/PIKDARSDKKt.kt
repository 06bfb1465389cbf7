package com.seldetia.ar

import com.seldetia.ar.models.NavigationMode

/**
 * Starts in AR_VPS until something sets another mode.
 */
internal var navigationMode: NavigationMode = NavigationMode.AR_VPS
