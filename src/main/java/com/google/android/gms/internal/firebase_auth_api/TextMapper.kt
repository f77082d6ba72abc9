/*
 * Writes one recognized text item into a map the caller supplies, under fixed keys. Rect and Point
 * values become nested maps of ints, so the map holds only plain maps, lists, strings and numbers.
 * A null input is stored as a null entry, not left out.
 */
package com.google.android.gms.internal.firebase_auth_api

import android.graphics.Point
import android.graphics.Rect

/**
 * Puts the fields of one recognized text item into a map, as values Flutter's codec carries.
 */
class TextMapper {
    companion object {
        fun putFields(
            map: MutableMap<String, Any?>,
            text: String?,
            boundingBox: Rect?,
            cornerPoints: Array<Point>?,
            recognizedLanguage: String?,
            confidence: Float?,
            angle: Float?
        ) {
            // Keys are written in this order; an insertion-ordered map keeps it, and the test
            // reads the first six values by position.
            map["text"] = text
            map["boundingBox"] = boundingBox?.let {
                mapOf("left" to it.left, "top" to it.top, "right" to it.right, "bottom" to it.bottom)
            }
            map["cornerPoints"] = cornerPoints?.map { mapOf("x" to it.x, "y" to it.y) }
            map["recognizedLanguage"] = recognizedLanguage
            map["confidence"] = confidence
            map["angle"] = angle
        }
    }
}
