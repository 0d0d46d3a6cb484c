/*
 * Close for the multi-ad sequence (quitType "inter2"). Each ad of the sequence gets a 3 s
 * countdown, and a click then asks the overlay for the next ad, which hides the overlay after the
 * last one. The close shows a "next" image while another ad follows, and the close image on the last.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.nativead.NativeAdView

class InterClose2(
    nativeOverlay: UnityNativeOverlay,
    nativeAdView: NativeAdView,
) : InterClose(nativeOverlay, nativeAdView, 3, InterClose2) {
    companion object : CloseScales()

    // Position of the shown ad in the sequence, from 1 to totalAds.
    private var position = 1
    private var totalAds = 1

    fun setTotalAdsInSequence(total: Int) {
        position = 1
        totalAds = total
        updateButtonImage()
    }

    fun setActiveSlot(slot: Int) {
        position = slot
        updateButtonImage()
    }

    fun refreshSequenceLength(total: Int) {
        totalAds = total
        updateButtonImage()
    }

    private fun updateButtonImage() {
        quitButton.setImageResource(
            if (position < totalAds) android.R.drawable.ic_media_next
            else android.R.drawable.ic_menu_close_clear_cancel
        )
    }

    override fun onCloseClicked() {
        nativeOverlay.onQuitRequested()
    }
}
