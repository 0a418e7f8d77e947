/*
 * A card that, on first attach, inserts a BlurView behind its children, blurring a backdrop looked
 * up by id from the root view. The blur field ensures a detach and reattach never adds a second
 * layer. If the target is not found, nothing is added and the next attach tries again. Touches
 * scale the card down and back, and every event is still passed on to the card.
 */
package com.draterel

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import com.google.android.material.card.MaterialCardView
import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView

/**
 * A MaterialCardView that blurs the background underneath it and gives a
 * slight tactile response on touch.
 */
class GlassCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : MaterialCardView(context, attrs) {

    private var blur: BlurView? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Already set up on an earlier attach.
        if (blur != null) return

        // The action bar blurs the list behind it; every other card blurs the
        // glass backdrop.
        val targetId = if (id == R.id.actionBar) R.id.listBackdrop else R.id.glassBackdrop
        // The lookup goes through rootView, so the target only needs to be in the same hierarchy,
        // not a sibling.
        val target: BlurTarget = rootView.findViewById(targetId) ?: return

        val blurView = BlurView(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            isClickable = false
            background = context.getDrawable(R.drawable.bg_glass)
            clipToOutline = true
        }
        // Index 0 puts the blur layer beneath any content children already added to the card.
        addView(
            blurView,
            0,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // blur is assigned only after setup succeeds, so a missing target leaves it null.
        blurView.setupWith(target).setBlurRadius(22f)
        blur = blurView
    }

    /**
     * Tactile response: a slight scale on press, eased back on release or cancel.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // When the system has animations turned off, no scale is applied, so the card never gets
        // stuck part-way scaled.
        if (ValueAnimator.areAnimatorsEnabled()) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    animate().scaleX(0.985f).scaleY(0.985f).setDuration(120).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    animate().scaleX(1f).scaleY(1f)
                        .setDuration(280)
                        .setInterpolator(PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f))
                        .start()
            }
        }
        // The animation never consumes the event; press, click and scroll handling still run
        // unchanged.
        return super.dispatchTouchEvent(event)
    }
}
