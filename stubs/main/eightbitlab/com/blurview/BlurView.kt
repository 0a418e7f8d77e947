/*
 * Stand-in for BlurView, which no reachable registry serves. A blur is a renderer: this one draws
 * no blur. It is a plain FrameLayout that shows its own background, and setupWith only records
 * the target and the radius that GlassCard gives it.
 */
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var target: BlurTarget? = null
        private set
    var blurRadius = 0f
        private set

    fun setupWith(target: BlurTarget): BlurView {
        this.target = target
        return this
    }

    fun setBlurRadius(radius: Float): BlurView {
        blurRadius = radius
        return this
    }
}
