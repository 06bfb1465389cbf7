/*
 * Lifecycle states an AR session moves through, including a terminal error state.
 */
package com.seldetia.ar

enum class PIKDSessionState {
    NOT_INITIALIZED,
    INITIALIZED,
    RUNNING,
    PAUSED,
    STOPPED,
    ERROR
}
