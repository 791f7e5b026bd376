/* Stand-in for MediaPipe's result containers. */
package com.google.mediapipe.tasks.components.containers

/**
 * Only x and y here, whereas MediaPipe's NormalizedLandmark also gives z.
 */
class NormalizedLandmark internal constructor(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y
}

class Category internal constructor(private val name: String, private val score: Float) {
    fun categoryName() = name
    fun score() = score
}
