/*
 * Interstitial close for quitType "inter". Construction inflates the quit layout into the ad's
 * quit_layout_container. onShow sizes the views from the class's own scale settings, then keeps the
 * close hidden for timeClose seconds, after which a click on it hides the overlay. A pause holds
 * the countdown and a resume goes on with the time left. destroy detaches the inflated views.
 * InterClose2 and InterClose3 build on it with scale settings of their own.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

open class InterClose(
    protected val nativeOverlay: UnityNativeOverlay,
    nativeAdView: NativeAdView,
    private val timeClose: Int = 3,
    // The companion scales of InterClose2 or InterClose3; InterClose itself uses its own.
    private val scales: CloseScales? = null
) : IQuitMethod {
    companion object {
        private const val BASE_BOX_CLOSE_SIZE_DP = 50f
        private const val BASE_QUIT_BUTTON_SIZE_DP = 30f
        /**
         * setQuitButtonCoverScale leaves InterClose out, so its circle keeps this scale.
         */
        private const val QUIT_BUTTON_CIRCLE_SCALE = 1.8f
        private var quitButtonScale: Float = 1.0f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }
    }

    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val quitLayoutContainer =
        nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)
    // Inflating into the container attaches the quit layout and returns the container.
    private val quitLayout: ConstraintLayout =
        unityActivity.layoutInflater.inflate(R.layout.quit_now, quitLayoutContainer) as ConstraintLayout
    private val boxClose: ConstraintLayout = quitLayout.findViewById(R.id.box_close)
    protected val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    private val quitButtonCircle: ImageButton = quitLayout.findViewById(R.id.quit_button_img2)

    private val handler = Handler(Looper.getMainLooper())
    private val unlockRunnable = Runnable { showUnlocked() }
    private var unlocked = false
    private var unlockAtMs = 0L
    // The countdown left when a pause held it; null while no pause holds it.
    private var pausedRemainingMs: Long? = null

    init {
        quitButton.setOnClickListener {
            if (unlocked) onCloseClicked()
        }
    }

    protected open fun onCloseClicked() {
        nativeOverlay.hide()
    }

    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density
        val buttonScale = scales?.buttonScale ?: quitButtonScale
        val circleScale = scales?.circleScale ?: QUIT_BUTTON_CIRCLE_SCALE
        // As in NativeClose: dp times scale times density, and the circle follows the box.
        val boxSize = (BASE_BOX_CLOSE_SIZE_DP * buttonScale * density).toInt()
        resize(boxClose, boxSize)
        resize(quitButton, (BASE_QUIT_BUTTON_SIZE_DP * buttonScale * density).toInt())
        resize(quitButtonCircle, (boxSize * circleScale).toInt())
    }

    private fun resize(view: View, size: Int) {
        view.layoutParams = view.layoutParams.apply {
            width = size
            height = size
        }
    }

    override fun onShow() {
        applyButtonScale()
        unlocked = false
        pausedRemainingMs = null
        boxClose.visibility = View.INVISIBLE
        startCountdown(timeClose * 1000L)
    }

    private fun startCountdown(delayMs: Long) {
        handler.removeCallbacks(unlockRunnable)
        unlockAtMs = SystemClock.uptimeMillis() + delayMs
        handler.postDelayed(unlockRunnable, delayMs)
    }

    override fun showUnlocked() {
        handler.removeCallbacks(unlockRunnable)
        unlocked = true
        boxClose.visibility = View.VISIBLE
    }

    override fun isUnlocked(): Boolean = unlocked

    override fun onPause(pause: Boolean) {
        if (unlocked) return
        if (pause) {
            if (pausedRemainingMs == null) {
                pausedRemainingMs = maxOf(0L, unlockAtMs - SystemClock.uptimeMillis())
                handler.removeCallbacks(unlockRunnable)
            }
        } else {
            pausedRemainingMs?.let {
                pausedRemainingMs = null
                startCountdown(it)
            }
        }
    }

    override fun destroy() {
        handler.removeCallbacks(unlockRunnable)
        quitLayoutContainer.removeAllViews()
    }
}

/**
 * Scale settings that InterClose2 and InterClose3 keep in their companions, so one setting applies
 * to every instance of the class; they are read only in onShow, so set them before showing.
 */
open class CloseScales {
    internal var buttonScale: Float = 1.0f
    internal var circleScale: Float = 1.8f

    fun setQuitButtonScale(scale: Float) {
        buttonScale = scale
    }

    fun setQuitButtonCircleScale(scale: Float) {
        circleScale = scale
    }
}
