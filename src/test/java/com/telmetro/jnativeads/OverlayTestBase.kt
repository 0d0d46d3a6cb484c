/*
 * Sets up each overlay test: it empties the static AdInventory, starts a new activity and makes it
 * UnityPlayer.currentActivity, so no ads or layers carry over between tests. The overlay's events
 * land in events as short strings that the tests compare as lists. The helpers build overlays with
 * a fixed size and paddings, run the main looper, and find views in a template's layer.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdInventory
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.unity3d.player.UnityPlayer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays Unity's part: an activity as UnityPlayer.currentActivity and a callback that logs. */
@RunWith(RobolectricTestRunner::class)
abstract class OverlayTestBase {
    protected lateinit var activity: Activity
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    protected val events = mutableListOf<String>()
    private val callback = object : UnityNativeOverlayCallback {
        override fun onLoadSucceed() { events += "loaded" }
        override fun onLoadFailed(error: LoadAdError) { events += "failed ${error.code} ${error.message}" }
        override fun onImpression() { events += "impression" }
        override fun onClicked() { events += "clicked" }
        override fun onClosed() { events += "closed" }
        override fun onAdPaid(adValue: AdValue) { events += "paid ${adValue.valueMicros}" }
    }

    @Before
    fun startActivity() {
        AdInventory.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    /**
     * Every ad pays 1500 micros in USD and has a red icon and blue media, so tests can tell the
     * icon from the media by colour.
     */
    protected fun ad(name: String) = NativeAd(
        "$name headline", "$name body", "$name install", NativeAd.Image(ColorDrawable(Color.RED)),
        MediaContent(ColorDrawable(Color.BLUE)), AdValue(1500, "USD"),
    )

    /**
     * Width 300, height 200 and the paddings 4f, 6f, 8f, 12f are fixed; only the position,
     * template, close type, unit id, timeClose and forcePortrait vary.
     */
    protected fun overlay(
        template: String = "banner", quitType: String = "native", unitID: String = "unit",
        x: Float = 10f, y: Float = 20f, timeClose: Int = 3, forcePortrait: Boolean = true,
    ) = UnityNativeOverlay(
        callback, unitID, 30L, x, y, 300f, 200f, template, quitType,
        4f, 6f, 8f, 12f, forcePortrait, timeClose, true,
    )

    /** Loads the ads put in for unitID and shows the first. */
    protected fun shown(vararg ads: String, template: String = "banner", quitType: String = "native") =
        overlay(template, quitType).also {
            // The ads go in under "unit", which is overlay's default unitID; shown passes no
            // unitID, so the two match.
            AdInventory.put("unit", *ads.map(::ad).toTypedArray())
            it.load()
            // load and show both run before the looper is idled, so the load completes and the ad
            // is shown in one idle.
            it.show()
            idle()
        }

    /**
     * idle runs only the work that is due now, while advance moves the looper clock forward by ms
     * and runs whatever falls due on the way; tests step through countdowns and delays with it.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()
    protected fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun layer(template: String = "banner"): FrameLayout =
        if (template == "banner") LayoutManager.banner else LayoutManager.other
    /**
     * The !! turns a missing view into a NullPointerException, so a wrong id or template fails the
     * test at that point.
     */
    protected fun <T : View> view(id: Int, template: String = "banner"): T = layer(template).findViewById<T>(id)!!
    protected fun headline(template: String = "banner") = view<TextView>(R.id.ad_headline, template).text.toString()
}
