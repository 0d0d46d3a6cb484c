/*
 * Does a Unity game's part under Robolectric: a plain activity as UnityPlayer.currentActivity, a
 * callback that prints each call it gets, and two ads in the stand-in inventory for each of three ad
 * unit ids. It then loads and shows one overlay, prints what the ad view shows, waits out the close
 * countdown and clicks the close (again while a sequence goes on), and destroys the overlay.
 * Run from the README: mvn -q test -Pexample [-Dtemplate=..] [-DquitType=..] [-DunitID=..]
 */
package com.telmetro.jnativeads.example

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdInventory
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.telmetro.jnativeads.R
import com.telmetro.jnativeads.UnityNativeOverlay
import com.telmetro.jnativeads.UnityNativeOverlayCallback
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityExample {
    private val unitIds = listOf("unit-1", "unit-2", "unit-3")

    @Test
    fun run() {
        val template = System.getProperty("template", "banner")
        val quitType = System.getProperty("quitType", "native")
        val unitID = System.getProperty("unitID", unitIds[0])
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        for (unit in unitIds) for (n in 1..2) {
            AdInventory.put(unit, NativeAd("$unit ad $n", "The body of $unit ad $n", "Install",
                NativeAd.Image(ColorDrawable(Color.GREEN)), MediaContent(ColorDrawable(Color.BLUE)),
                AdValue(1000L * n, "USD")))
        }
        val callback = object : UnityNativeOverlayCallback {
            override fun onLoadSucceed() = println("callback: onLoadSucceed")
            override fun onLoadFailed(error: LoadAdError) =
                println("callback: onLoadFailed(${error.code}, ${error.message})")
            override fun onImpression() = println("callback: onImpression")
            override fun onClicked() = println("callback: onClicked")
            override fun onClosed() = println("callback: onClosed")
            override fun onAdPaid(adValue: AdValue) =
                println("callback: onAdPaid(${adValue.valueMicros} ${adValue.currencyCode})")
        }
        println("overlay: template=$template quitType=$quitType unitID=$unitID")
        val overlay = UnityNativeOverlay(callback, unitID, 30L, 0f, 0f, 300f, 150f, template, quitType,
            0f, 0f, 0f, 0f, true, 3, true)
        val looper = shadowOf(Looper.getMainLooper())
        overlay.load()
        looper.idle()
        overlay.show()
        val adView = activity.findViewById<View>(R.id.native_ad_view)
        while (adView.isShown) {
            println("shown: " + listOf(R.id.ad_slot_counter, R.id.ad_headline, R.id.ad_body)
                .map { activity.findViewById<TextView>(it) }.filter { it.isShown }.joinToString(" | ") { it.text })
            looper.idleFor(Duration.ofSeconds(5))
            val close = activity.findViewById<View>(R.id.quit_button) ?: break
            println("close clicked")
            close.performClick()
        }
        overlay.destroy()
        println("destroyed")
    }
}
