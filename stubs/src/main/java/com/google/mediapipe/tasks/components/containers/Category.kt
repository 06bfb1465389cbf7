// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers.Category (MediaPipe tasks-vision
// is not served here; see GestureRecognizer).
package com.google.mediapipe.tasks.components.containers

class Category private constructor(
    private val score: Float,
    private val index: Int,
    private val categoryName: String,
    private val displayName: String,
) {
    fun score(): Float = score
    fun index(): Int = index
    fun categoryName(): String = categoryName
    fun displayName(): String = displayName

    /**
     * Shows only the category name and score, while MediaPipe's Category prints all four fields.
     */
    override fun toString(): String = "Category(\"$categoryName\", score=$score)"

    companion object {
        @JvmStatic
        fun create(score: Float, index: Int, categoryName: String, displayName: String): Category =
            Category(score, index, categoryName, displayName)
    }
}
