/*
 * Puts a delayed close button on a native ad view. Construction inflates the quit layout into the
 * ad's quit_layout_container. onShow sizes the views from the shared scale settings, then keeps
 * the button dimmed and unclickable for timeClose seconds, after which a click hides the overlay.
 * destroy cancels the countdown and detaches the inflated views.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import android.widget.ImageButton

open class NativeClose(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView,
    private val timeClose: Int = 3
) : IQuitMethod {
    companion object {
        private const val BASE_BOX_CLOSE_SIZE_DP = 50f
        private const val BASE_QUIT_BUTTON_SIZE_DP = 30f
        /**
         * Kept in the companion, so one setting applies to every instance; it is read only in
         * onShow, so set it before showing.
         */
        private var quitButtonScale: Float = 1.0f
        private var quitButtonCircleScale: Float = 1.8f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }

        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) {
            quitButtonCircleScale = scale
        }
    }

    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater
    /**
     * These lookups run in the constructor, so the ad view must already hold these ids.
     */
    private val quitLayoutContainer =
        nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)
    private val quitLayout: ConstraintLayout =
        layoutInflater.inflate(R.layout.quit_now, quitLayoutContainer) as ConstraintLayout
    private val boxClose: ConstraintLayout = quitLayout.findViewById(R.id.box_close)
    private val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    private val quitButtonCircle: ImageButton = quitLayout.findViewById(R.id.quit_button_img2)
    private var countdown: CountDownTimer? = null

    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density
        // Each size is dp times scale times density, truncated to pixels: with scale 1.0 and
        // density 2.0 the box is 100 px and the inner button 60 px.
        val boxSize = (BASE_BOX_CLOSE_SIZE_DP * quitButtonScale * density).toInt()
        boxClose.layoutParams = boxClose.layoutParams.apply {
            width = boxSize
            height = boxSize
        }

        val innerSize = (BASE_QUIT_BUTTON_SIZE_DP * quitButtonScale * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply {
            width = innerSize
            height = innerSize
        }

        // Derived from the box size in pixels, so it follows quitButtonScale too: 100 px times 1.8
        // gives 180 px.
        val circleSize = (boxSize * quitButtonCircleScale).toInt()
        quitButtonCircle.layoutParams = quitButtonCircle.layoutParams.apply {
            width = circleSize
            height = circleSize
        }
    }

    override fun onShow() {
        applyButtonScale()
        quitButton.isClickable = false
        quitButton.alpha = 0.5f
        // CountDownTimer posts to the calling thread's Looper, so onShow must run on such a
        // thread. A countdown still running from an earlier onShow is cancelled first.
        countdown?.cancel()
        countdown = object :
            CountDownTimer(timeClose * 1000L, 1000L) {
            override fun onFinish() {
                quitButton.isClickable = true
                quitButton.alpha = 1f
                // The listener is attached only after the countdown, so earlier taps cannot hide
                // the overlay.
                quitButton.setOnClickListener {
                    nativeOverlay.hide()
                }
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }.start()
    }

    override fun destroy() {
        countdown?.cancel()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }
}
