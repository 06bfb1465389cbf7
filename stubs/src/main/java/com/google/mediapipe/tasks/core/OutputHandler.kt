// Stand-in for MediaPipe's com.google.mediapipe.tasks.core.OutputHandler (MediaPipe tasks-vision is not
// served here; see GestureRecognizer): only its result-listener interface.
package com.google.mediapipe.tasks.core

class OutputHandler private constructor() {
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}
