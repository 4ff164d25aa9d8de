/*
 * Reverses the zoom started by Public.zoomImageFromThumb when the expanded image is clicked. It
 * cancels whatever animation is stored in the shared mCurrentAnimator. It then animates the image
 * back to the thumbnail's rounded start bounds and scale and stores the new set in that same
 * field. On end or cancel it shows the thumbnail again, hides the expanded view and clears the
 * field.
 */
package com.garvalor.ticketchanger.classes

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.garvalor.ticketchanger.classes.Public.Companion.mCurrentAnimator
import com.garvalor.ticketchanger.classes.Public.Companion.mShortAnimationDuration

class ZoomClickListener(private val expandedImage: ImageView,private val startBounds: Rect,private val  startScale: Float,private val thumbView: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        // If there's an animation in progress, cancel it
        //  immediately and proceed with this one.
        if (mCurrentAnimator != null) {
            mCurrentAnimator!!.cancel()
        }


        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        val set = AnimatorSet()
        // Only end values are given, so each animator starts from the view's current position and
        // scale, and a click during the zoom-in reverses from wherever the image is.
        set.play(ObjectAnimator
                .ofFloat(expandedImage, View.X, startBounds.left.toFloat())).with(ObjectAnimator
                .ofFloat(expandedImage, View.Y, startBounds.top.toFloat())).with(ObjectAnimator
                .ofFloat(expandedImage, View.SCALE_X, startScale)).with(ObjectAnimator
                .ofFloat(expandedImage, View.SCALE_Y, startScale))
        set.duration = mShortAnimationDuration
        set.interpolator = DecelerateInterpolator()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                thumbView.alpha = 1f
                expandedImage.visibility = View.GONE
                mCurrentAnimator = null
            }

            // Cancel cleans up the same way as end, so a new zoom that cancels this one finds a
            // consistent state before it hides the thumbnail again.
            override fun onAnimationCancel(animation: Animator) {
                thumbView.alpha = 1f
                expandedImage.visibility = View.GONE
                mCurrentAnimator = null
            }
        })
        set.start()
        // Kept in the shared field so a later click or zoomImageFromThumb can cancel it.
        mCurrentAnimator = set
    }
}
