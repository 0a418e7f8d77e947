/*
 * Stand-in for BlurView, which no reachable registry serves. A blur is a renderer: this one draws
 * no blur. It is a plain FrameLayout that shows its own background; setupWith and setBlurRadius
 * only chain, as GlassCard calls them.
 */
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun setupWith(target: BlurTarget): BlurView = this

    fun setBlurRadius(radius: Float): BlurView = this
}
