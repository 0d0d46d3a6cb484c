/*
 * Stand-in for the Google Mobile Ads SDK's native ad classes (com.google.android.gms.ads.nativead),
 * with only the members that the plug-in calls. As in the SDK, NativeAdView records the ad's
 * impression once the view is shown and reports clicks on its registered asset views. It is kept out
 * of the plug-in's jar.
 */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoOptions

/**
 * One served ad: its assets, and the value that its paid event reports.
 */
class NativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val mediaContent: MediaContent? = null,
    private val paidValue: AdValue? = null,
) {
    internal var adListener: AdListener? = null
    private var paidListener: OnPaidEventListener? = null
    private var impressionRecorded = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    // A destroyed ad reports nothing more.
    fun destroy() {
        adListener = null
        paidListener = null
    }

    internal fun recordImpression() {
        if (impressionRecorded) return
        impressionRecorded = true
        adListener?.onAdImpression()
        paidValue?.let { paidListener?.onPaidEvent(it) }
    }

    internal fun recordClick() {
        adListener?.onAdClicked()
    }

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun setAdChoicesPlacement(placement: Int) = this
        fun setVideoOptions(videoOptions: VideoOptions) = this
        fun build() = NativeAdOptions()
    }

    companion object {
        const val ADCHOICES_TOP_RIGHT = 1
        const val ADCHOICES_BOTTOM_RIGHT = 2
    }
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val assetViews = arrayOfNulls<View>(4)
    private var nativeAd: NativeAd? = null
    var mediaView: MediaView? = null

    fun setHeadlineView(view: View?) { assetViews[0] = view }
    fun setBodyView(view: View?) { assetViews[1] = view }
    fun setCallToActionView(view: View?) { assetViews[2] = view }
    fun setIconView(view: View?) { assetViews[3] = view }

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
        for (view in assetViews.toList() + mediaView) view?.setOnClickListener { ad.recordClick() }
        if (isShown) ad.recordImpression()
    }

    // Called when this view or one of its parents changes visibility.
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isShown) nativeAd?.recordImpression()
    }
}

/**
 * Shows the main image of the media content that it is given.
 */
class MediaView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    fun setMediaContent(mediaContent: MediaContent?) {
        setImageDrawable(mediaContent?.mainImage)
    }
}
