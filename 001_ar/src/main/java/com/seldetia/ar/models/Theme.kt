package com.seldetia.ar.models

/** UI theme of the SDK's screens. */
enum class Theme {
    LIGHT,
    DARK
}
