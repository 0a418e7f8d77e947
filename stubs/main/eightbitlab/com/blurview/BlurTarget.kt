/*
 * Stand-in for BlurView's BlurTarget, which no reachable registry serves: a plain FrameLayout
 * that marks the views a BlurView may blur.
 */
package eightbitlab.com.blurview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class BlurTarget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
