// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.processors.ClassifierOptions (MediaPipe
// tasks-vision is not served here; see GestureRecognizer). Kept, not applied: the stand-in recognizer
// returns the queued gestures as they are.
package com.google.mediapipe.tasks.components.processors

class ClassifierOptions private constructor(
    val displayNamesLocale: String?,
    val maxResults: Int?,
    val scoreThreshold: Float?,
    val categoryAllowlist: List<String>,
    val categoryDenylist: List<String>,
) {
    class Builder internal constructor() {
        private var displayNamesLocale: String? = null
        private var maxResults: Int? = null
        private var scoreThreshold: Float? = null
        private var categoryAllowlist: List<String> = emptyList()
        private var categoryDenylist: List<String> = emptyList()

        fun setDisplayNamesLocale(locale: String): Builder = apply { displayNamesLocale = locale }
        fun setMaxResults(maxResults: Int): Builder = apply { this.maxResults = maxResults }
        fun setScoreThreshold(threshold: Float): Builder = apply { scoreThreshold = threshold }
        fun setCategoryAllowlist(allowlist: List<String>): Builder = apply { categoryAllowlist = allowlist }
        fun setCategoryDenylist(denylist: List<String>): Builder = apply { categoryDenylist = denylist }
        /**
         * Builds without any checks, while MediaPipe's build throws IllegalArgumentException for a
         * maxResults of zero or less, or for an allowlist and a denylist set together.
         */
        fun build(): ClassifierOptions =
            ClassifierOptions(displayNamesLocale, maxResults, scoreThreshold, categoryAllowlist, categoryDenylist)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
