/*
 * Close for quitType "inter3": a 3 s countdown that a click on the ad ends at once. A click on the
 * close then hides the overlay.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.nativead.NativeAdView

class InterClose3(
    nativeOverlay: UnityNativeOverlay,
    nativeAdView: NativeAdView,
) : InterClose(nativeOverlay, nativeAdView, 3, InterClose3) {
    companion object : CloseScales()

    override fun onAdClicked() {
        showUnlocked()
    }
}
