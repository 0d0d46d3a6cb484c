/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which no reachable registry
 * serves. It has only the members that the plug-in calls. AdInventory plays the ad server: the caller
 * puts the ads to serve under each ad unit id, and AdLoader.loadAd answers from it asynchronously on
 * the main looper. It is kept out of the plug-in's jar.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * The in-memory ad server: each ad unit id serves its ads in the order they were put in, once each.
 */
object AdInventory {
    private val ads = HashMap<String, ArrayDeque<NativeAd>>()

    fun put(adUnitId: String, vararg nativeAds: NativeAd) {
        ads.getOrPut(adUnitId) { ArrayDeque() }.addAll(nativeAds)
    }

    fun clear() = ads.clear()

    internal fun take(adUnitId: String): NativeAd? = ads[adUnitId]?.removeFirstOrNull()
}

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) = Unit
    open fun onAdClicked() = Unit
    open fun onAdImpression() = Unit
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        // The stand-in draws no AdChoices icon and plays no video, so the options are not kept.
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(adUnitId, onLoaded, adListener)
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            val nativeAd = AdInventory.take(adUnitId)
            if (nativeAd == null) {
                adListener?.onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No fill."))
            } else {
                nativeAd.adListener = adListener
                onLoaded?.onNativeAdLoaded(nativeAd)
            }
        }
    }

    private companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

class AdValue(val valueMicros: Long, val currencyCode: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

class MediaContent(val mainImage: Drawable?)

class VideoOptions private constructor() {
    class Builder {
        fun setStartMuted(startMuted: Boolean) = this
        fun setCustomControlsRequested(requested: Boolean) = this
        fun setClickToExpandRequested(requested: Boolean) = this
        fun build() = VideoOptions()
    }
}
