/*
 * Inflates a native ad layout, places it in a shared root FrameLayout at the overlay's position
 * and size, fills its views from an AdMob NativeAd, and colors it. Construction order matters: the
 * field initializers inflate the layout and look up the child views, then init adds the container
 * with its size raised to any enforced minimum and its margins clamped on-screen. After that,
 * render binds the ad assets, setTheme recolors, show and hide toggle visibility, and destroy
 * detaches everything from rootLayout. Subclasses reuse the protected views and containers.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

open class Banner(
    protected val nativeOverlay: UnityNativeOverlay,
    protected val layoutId: Int,
    protected val rootLayout: FrameLayout,
    private val enforceMinMediaSize: Boolean = false,
) : ILayout {

    /**
     * Read once at construction, so a Unity activity must already exist when a Banner is created.
     */
    protected val unityActivity: Activity = UnityPlayer.currentActivity
    /**
     * Inflated without a parent, so its layout params come from the addView call in init; the
     * layout's root must be a ConstraintLayout or the cast throws.
     */
    protected val adContainer: ConstraintLayout =
        unityActivity.layoutInflater.inflate(layoutId, null, false) as ConstraintLayout
    protected val nativeAdView: NativeAdView =
        adContainer.findViewById(R.id.native_ad_view)

    /**
     * These ids must exist in every layout passed as layoutId: a missing view yields null, and
     * assigning null to a non-null property throws during construction.
     */
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView = nativeAdView.findViewById(R.id.ad_body)
    protected val callToActionView: Button =
        nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    private val adLabelTopRight: TextView = nativeAdView.findViewById(R.id.ad_label_top_right)

    // Optional close button container; not every layout has one
    private val quitLayoutContainer: ConstraintLayout? = nativeAdView.findViewById(R.id.quit_layout_container)

    init {
        // Example: with enforceMinMediaSize on, density 2 and an overlay width of 150, the minimum
        // is 100dp times 2, which is 200px, so the container is 200 wide.
        val containerWidth = maxOf(nativeOverlay.width.toInt(), minContainerWidthPx(hasMedia = false))
        val containerHeight = maxOf(nativeOverlay.height.toInt(), minContainerHeightPx(hasMedia = false))
        // Margins depend on the final size, so they are computed only after the width and height
        // have been raised to their minimums.
        val (containerLeft, containerTop) = clampedMargins(containerWidth, containerHeight)
        val containerParams = FrameLayout.LayoutParams(
            containerWidth,
            containerHeight,
        ).apply {
            leftMargin = containerLeft
            topMargin = containerTop
        }
        rootLayout.addView(adContainer, containerParams)
        // The close button container is inset from the top-end corner by the overlay's paddingEnd
        // and paddingTop; layouts without one skip this.
        quitLayoutContainer?.apply {
            val quitLayoutParams = layoutParams as ConstraintLayout.LayoutParams
            quitLayoutParams.marginEnd = nativeOverlay.paddingEnd.toInt()
            quitLayoutParams.topMargin = nativeOverlay.paddingTop.toInt()
            layoutParams = quitLayoutParams
        }
    }


    /**
     * Compare the requested width against the minimum AdMob needs to render the current ad,
     * and use the larger of the two.
     */
    private fun minContainerWidthPx(hasMedia: Boolean): Int {
        val density = unityActivity.resources.displayMetrics.density
        // When enforcement is off, the minimum is 0, so the overlay's own width is used as is.
        val dp = if (!enforceMinMediaSize) 0f
                 else if (hasMedia) ADMOB_MIN_MEDIA_VIEW_DP + MIN_WIDTH_FOR_OTHER_ELEMENT_DP
                 else MIN_WIDTH_FOR_OTHER_ELEMENT_DP
        // toInt truncates. For example, 221dp at a density of 2.625 is 580.125, which becomes
        // 580px.
        return (dp * density).toInt()
    }

    /** Same as width — the ad must be tall enough for its media view to render. */
    private fun minContainerHeightPx(hasMedia: Boolean): Int {
        val density = unityActivity.resources.displayMetrics.density
        // When enforced, the minimum height is 121dp whether or not hasMedia is set.
        val dp = if (enforceMinMediaSize) ADMOB_MIN_MEDIA_VIEW_DP else 0f
        return (dp * density).toInt()
    }


    /** Returns the real (system-bar-inclusive) screen size. */
    private fun realScreenSize(): Pair<Int, Int> {
        val wm = unityActivity.windowManager
        // API 30 and above read maximumWindowMetrics. Older versions fall back to the deprecated
        // getRealMetrics.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            @Suppress("DEPRECATION")
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(dm)
            dm.widthPixels to dm.heightPixels
        }
    }

    /**
     * Clamp the stored top-left so an ad of [widthPx] x [heightPx] stays fully on-screen.
     * Uses the current layout size, else the real screen size.
     */
    private fun clampedMargins(widthPx: Int, heightPx: Int): Pair<Int, Int> {
        // Before the first layout pass, rootLayout reports zero size, which is why the screen size
        // is used instead.
        val (screenW, screenH) = if (rootLayout.width > 0 && rootLayout.height > 0) {
            rootLayout.width to rootLayout.height
        } else realScreenSize()
        // Example: a screen 1080 wide, an ad 400 wide and x set to 900 give a limit of 680, so
        // left becomes 680. An ad wider than the screen gets a limit of 0 and sits at left 0.
        val left = nativeOverlay.x.toInt().coerceIn(0, maxOf(0, screenW - widthPx))
        val top = nativeOverlay.y.toInt().coerceIn(0, maxOf(0, screenH - heightPx))
        return left to top
    }

    /**
     * Re-size the ad container to at least the minimum size for the given media state and
     * re-position it so it stays fully on-screen (see [clampedMargins]).
     */
    private fun applyContainerMinSize(hasMedia: Boolean) {
        // The cast relies on init having already added adContainer to the FrameLayout.
        val params = adContainer.layoutParams as FrameLayout.LayoutParams
        val requestedWidth = maxOf(nativeOverlay.width.toInt(), minContainerWidthPx(hasMedia))
        val requestedHeight = maxOf(nativeOverlay.height.toInt(), minContainerHeightPx(hasMedia))
        val (clampedLeft, clampedTop) = clampedMargins(requestedWidth, requestedHeight)

        // Returns early when nothing changed, so layoutParams is not reassigned and no needless
        // relayout is requested.
        if (params.width == requestedWidth &&
            params.height == requestedHeight &&
            params.leftMargin == clampedLeft &&
            params.topMargin == clampedTop
        ) return
        params.width = requestedWidth
        params.height = requestedHeight
        params.leftMargin = clampedLeft
        params.topMargin = clampedTop
        adContainer.layoutParams = params
    }


    override fun render(nativeAd: NativeAd) {
        with(nativeAd) {
            headlineView.text = headline
            callToActionView.text = callToAction

            // Make sure all views are visible for this render.
            bodyView.visibility = View.VISIBLE
            bodyView.text = body
            // A null icon clears any drawable left by an earlier render.
            iconView.setImageDrawable(icon?.drawable)
            iconView.visibility = View.VISIBLE
            headlineView.visibility = View.VISIBLE
            callToActionView.visibility = View.VISIBLE

            // Registering the views with NativeAdView lets the AdMob SDK handle clicks and
            // impressions on them.
            nativeAdView.setHeadlineView(headlineView)
            nativeAdView.setCallToActionView(callToActionView)
            nativeAdView.setIconView(iconView)
            nativeAdView.setBodyView(bodyView)
        }
    }

    fun setTheme(theme: BannerTheme) {
        when (theme) {
            BannerTheme.LIGHT -> applyThemeColors(Color.WHITE, Color.BLACK)
            BannerTheme.DARK -> applyThemeColors(Color.BLACK, Color.WHITE)
        }
    }

    fun setTheme(hexColor: String) {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
        // anything it cannot parse.
        val backgroundColor = Color.parseColor(hexColor)
        // Example: for #808080, each channel is 128, so luminance is about 0.502; the color counts
        // as light and the text is black.
        val textColor = if (isColorLight(backgroundColor)) Color.BLACK else Color.WHITE
        applyThemeColors(backgroundColor, textColor)
    }

    private fun applyThemeColors(backgroundColor: Int, textColor: Int) {
        // Only the background, headline and body are recolored; the call-to-action button keeps
        // its layout colors.
        nativeAdView.setBackgroundColor(backgroundColor)

        headlineView.setTextColor(textColor)
        bodyView.setTextColor(textColor)
    }

    private fun isColorLight(color: Int): Boolean {
        // Weighted luminance of the RGB channels, scaled to the range 0 to 1. Alpha is ignored.
        val luminance = (0.299 * Color.red(color) +
                0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255

        return luminance >= 0.5
    }


    override fun getAdView(): NativeAdView {
        return nativeAdView
    }

    override fun destroy() {
        // The media view may be null for layouts without one. Its content is cleared before the
        // views are removed.
        nativeAdView.mediaView?.setMediaContent(null)
        nativeAdView.removeAllViews()
        rootLayout.removeView(adContainer)
    }

    override fun show() {
        // Raises rootLayout above its siblings so the ad draws on top of the game view.
        rootLayout.bringToFront()
        adContainer.visibility = View.VISIBLE
    }

    override fun hide() {
        // GONE keeps the container attached and its layout intact, so show can reveal it again.
        adContainer.visibility = View.GONE
    }

    companion object {
        /**
         * Both values are in dp and are converted to pixels using the display density.
         */
        private const val ADMOB_MIN_MEDIA_VIEW_DP = 121f
        private const val MIN_WIDTH_FOR_OTHER_ELEMENT_DP = 100f
    }
}
