/*
 * A SurfaceView that measures itself to the largest 4:3 box fitting its parent and registers
 * itself as its holder's callback. It passes the Surface to the native engine when the surface is
 * created and again on each change. It tells the engine when the surface is destroyed.
 */
package com.id.doom

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * SurfaceView that hands its Surface to the native engine and keeps a 4:3 aspect.
 */
class DoomSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    companion object {
        private const val TAG = "DoomSurfaceView"
    }

    init {
        // Registering in init means the first surfaceCreated already reaches this view.
        holder.addCallback(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentW = MeasureSpec.getSize(widthMeasureSpec)
        val parentH = MeasureSpec.getSize(heightMeasureSpec)

        // A zero or missing size leaves nothing to fit, so the default measurement is used.
        if (parentW <= 0 || parentH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Maintain 4:3 ratio while never exceeding parent dimensions
        val targetHeight = parentH
        // Height is tried first. For a 1080x720 parent, 720*4/3 = 960 fits, giving 960x720.
        var targetWidth = parentH * 4 / 3

        // If the width is too big, fit to the width instead
        if (targetWidth > parentW) {
            // For an 800x1280 parent, 1280*4/3 = 1706 is too wide, so the view becomes 800 by
            // 800*3/4 = 600. Integer division truncates fractions.
            targetWidth = parentW
            val reduceH = parentW * 3 / 4
            setMeasuredDimension(targetWidth, reduceH)
        } else {
            setMeasuredDimension(targetWidth, targetHeight)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.i(TAG, "surfaceCreated: Attaching native 4:3 surface")
        DoomBridge.nativeSetSurface(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Log.i(TAG, "surfaceChanged: format=$format, size=${width}x$height (4:3)")
        // Re-sending the same surface on each change lets the engine pick up the new size or
        // format.
        DoomBridge.nativeSetSurface(holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.i(TAG, "surfaceDestroyed: Releasing native surface")
        // The Surface becomes invalid once this callback returns, so the engine has to drop it
        // here.
        DoomBridge.nativeSurfaceDestroyed()
    }
}
