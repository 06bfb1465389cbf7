// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.BaseOptions (MediaPipe tasks-vision is not served
// here; see GestureRecognizer). The model path is kept but never opened: the stand-in needs no model file.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }
        fun build(): BaseOptions = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
