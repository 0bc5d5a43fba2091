/*
 * Text view that can draw its text flipped upside down. Setting isImageEnabled to a new value
 * forces a redraw, and onDraw then applies a flip matrix before the normal drawing.
 */
package com.ixravo.ticiqi.view

import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ImageTextView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) :
    AppCompatTextView(context, attributeSet, defStyle) {

    private val camera by lazy { Camera() }

    private val flipMatrix by lazy { Matrix() }

    var isImageEnabled = false
        set(value) {
            // The view redraws only when the value changes, so setting the same value again does
            // nothing.
            if (value != field) {
                field = value
                invalidate()
            }
        }

    override fun onDraw(canvas: Canvas?) {
        if (isImageEnabled) {
            camera.save()
            // A 360 degree turn on Y changes nothing, so the flip comes from the 180 degree turn
            // about the X axis.
            camera.rotateY(360f)
            camera.rotateX(180f)
            camera.getMatrix(flipMatrix)
            camera.restore()
            // Camera rotates about the origin, so these steps move the pivot to the view centre,
            // for example (100, 50) on a 200 by 100 view.
            flipMatrix.preTranslate(-width / 2f, -height / 2f)
            flipMatrix.postTranslate(width / 2f, height / 2f)
            canvas?.setMatrix(flipMatrix)
        }
        super.onDraw(canvas)
    }
}
