package com.seldetia.ar.models

/** Horizontal alignment of world text. */
enum class TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
