/*
 * Close for quitType "inter3": a 3 s countdown that a click on the ad ends at once. A click on the
 * close then hides the overlay.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.nativead.NativeAdView
import kotlin.jvm.JvmStatic

class InterClose3(
    nativeOverlay: UnityNativeOverlay,
    nativeAdView: NativeAdView,
) : InterClose(nativeOverlay, nativeAdView, 3) {
    companion object {
        private var quitButtonScale: Float = 1.0f
        private var quitButtonImage2Scale: Float = 1.8f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }

        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) {
            quitButtonImage2Scale = scale
        }
    }

    override val buttonScale: Float
        get() = quitButtonScale
    override val buttonImage2Scale: Float
        get() = quitButtonImage2Scale

    override fun onAdClicked() {
        showUnlocked()
    }
}
