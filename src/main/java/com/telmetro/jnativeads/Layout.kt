/*
 * Builds one full-screen ad template. Construction inflates layoutId on its own, pads it with the
 * overlay's four paddings and adds it to rootLayout at full size. render fills the asset views
 * from a NativeAd and registers them with the NativeAdView. show and hide switch the container's
 * visibility. When forcePortrait is set, show saves the activity's requested orientation and
 * forces portrait, and hide or destroy puts it back. destroy also clears the media, empties the ad
 * view and detaches the container from its layer.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

/**
 * The full-screen templates. The ad fills its layer, inset by the overlay's paddings, and shows the
 * ad's media besides the assets that Banner shows.
 */
class Layout(
    private val nativeOverlay: UnityNativeOverlay,
    private val layoutId: Int,
    private val rootLayout: FrameLayout,
    private val forcePortrait: Boolean = false,
) : ILayout {

    private val unityActivity: Activity = UnityPlayer.currentActivity
    /**
     * Inflating with a null parent and attachToRoot false returns the layout's root unattached,
     * and the cast requires that root to be a ConstraintLayout; init attaches it.
     */
    private val adContainer: ConstraintLayout =
        unityActivity.layoutInflater.inflate(layoutId, null, false) as ConstraintLayout
    private val nativeAdView: NativeAdView =
        adContainer.findViewById(R.id.native_ad_view)

    private val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    private val bodyView: TextView = nativeAdView.findViewById(R.id.ad_body)
    private val callToActionView: Button =
        nativeAdView.findViewById(R.id.ad_call_to_action)
    private val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    private val mediaView: MediaView = nativeAdView.findViewById(R.id.ad_media)

    // The activity's orientation from before show() forced portrait; null while none is forced.
    private var orientationBeforeShow: Int? = null

    init {
        // setPaddingRelative places start and end by layout direction, so in a right-to-left
        // layout paddingStart lands on the right; each float is cut to whole pixels by toInt.
        adContainer.setPaddingRelative(
            nativeOverlay.paddingStart.toInt(),
            nativeOverlay.paddingTop.toInt(),
            nativeOverlay.paddingEnd.toInt(),
            nativeOverlay.paddingBottom.toInt(),
        )
        // The container fills the layer, which may hold other containers too; show brings the
        // whole layer to the front, not this container alone.
        rootLayout.addView(
            adContainer,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    override fun render(nativeAd: NativeAd) {
        // Texts and images are set again on every render, so rendering a new ad into the same
        // Layout replaces everything the previous one showed.
        with(nativeAd) {
            headlineView.text = headline
            bodyView.text = body
            callToActionView.text = callToAction
            // A null icon or media clears any image left from a previous ad.
            iconView.setImageDrawable(icon?.drawable)
            mediaView.setMediaContent(mediaContent)

            // Registering the asset views with NativeAdView lets the SDK attribute clicks and
            // impressions to them.
            nativeAdView.setHeadlineView(headlineView)
            nativeAdView.setCallToActionView(callToActionView)
            nativeAdView.setIconView(iconView)
            nativeAdView.setBodyView(bodyView)
            nativeAdView.mediaView = mediaView
        }
    }

    override fun getAdView(): NativeAdView {
        return nativeAdView
    }

    override fun destroy() {
        // Order on destroy: any forced orientation is put back first, then the media content is
        // cleared and the ad view emptied, and last the container leaves the layer.
        restoreOrientation()
        nativeAdView.mediaView?.setMediaContent(null)
        nativeAdView.removeAllViews()
        rootLayout.removeView(adContainer)
    }

    override fun show() {
        // The null check keeps a second show from saving portrait over the real orientation.
        // Example: landscape is requested, the first show saves landscape and forces portrait, a
        // second show skips this block, and hide puts landscape back.
        if (forcePortrait && orientationBeforeShow == null) {
            orientationBeforeShow = unityActivity.requestedOrientation
            unityActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // bringToFront raises the whole layer above the other children of its parent, so the ad is
        // drawn over them.
        rootLayout.bringToFront()
        adContainer.visibility = View.VISIBLE
    }

    override fun hide() {
        adContainer.visibility = View.GONE
        restoreOrientation()
    }

    /**
     * Both hide and destroy call this; resetting to null makes a second call do nothing, so hiding
     * and then destroying sets the orientation only once.
     */
    private fun restoreOrientation() {
        orientationBeforeShow?.let { unityActivity.requestedOrientation = it }
        orientationBeforeShow = null
    }
}
