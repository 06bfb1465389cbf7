package com.seldetia.ar.models

/** The outcome of a mini-game, handed to the delegate. */
data class GameResult(
    val gameId: String,
    val score: Int,
    val completed: Boolean
)
