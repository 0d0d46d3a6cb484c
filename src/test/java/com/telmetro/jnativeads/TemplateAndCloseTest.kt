/*
 * Tests each template and close type through the overlay: that every template builds a hidden
 * container in its layer with the right close class, and that the full-screen Layout renders media
 * and padding. It also checks that a forced portrait is put back on hide, the native close's
 * countdown, and how the quit button scales size each close's views. The scale settings are
 * static, so the scale test resets them after each show.
 */
package com.telmetro.jnativeads

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import com.google.android.gms.ads.AdInventory
import com.google.android.gms.ads.nativead.MediaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.annotation.Config

class TemplateAndCloseTest : OverlayTestBase() {
    @Test
    fun everyTemplateBuildsItsLayoutHiddenInItsLayerWithItsClose() {
        val templates = listOf("portrait", "landscape", "landscape_2", "landscape_3", "landscape_4",
            "fullscreen", "fullscreen2", "banner")
        val closes = mapOf("native" to NativeClose::class, "inter" to InterClose::class,
            "inter2" to InterClose2::class, "inter3" to InterClose3::class, "other" to NoneClose::class)
        for ((i, template) in templates.withIndex()) {
            // The close type cycles by index through the five entries, so the eight templates use
            // each close at least once; the layer's last child is this overlay's container.
            val (quitType, closeClass) = closes.entries.elementAt(i % closes.size)
            val overlay = overlay(template, quitType)
            val container = layer(template).getChildAt(layer(template).childCount - 1)
            assertEquals(template, View.GONE, container.visibility)
            // Only banner has no ad_media view.
            assertEquals(template != "banner", container.findViewById<View>(R.id.ad_media) != null)
            assertEquals(template, closeClass, overlay.quitMethod::class)
            overlay.destroy()
        }
        // Each overlay is destroyed inside the loop, so the portrait layer ends empty.
        assertEquals(0, layer("portrait").childCount)
        // A name outside the template list, even one close to "fullscreen2", throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { overlay("fullscreen_2") }
    }

    @Test
    fun layoutTemplateRendersTheMediaAndPadsTheContainer() {
        shown("a", template = "fullscreen")
        val media = view<MediaView>(R.id.ad_media, "fullscreen")
        assertEquals(Color.BLUE, (media.drawable as ColorDrawable).color)
        assertEquals(Color.RED, (view<ImageView>(R.id.ad_app_icon, "fullscreen").drawable as ColorDrawable).color)
        assertEquals("a headline", headline("fullscreen"))
        val container = layer("fullscreen").getChildAt(0)
        // The overlay was built with paddings 4f, 6f, 8f, 12f, so its third padding argument ends
        // up as top and its second as end.
        assertEquals(listOf(4, 8, 6, 12),
            listOf(container.paddingStart, container.paddingTop, container.paddingEnd, container.paddingBottom))
        // Layout registers the media view with the ad view, so a click on it counts as an ad
        // click.
        media.performClick()
        assertEquals("clicked", events.last())
    }

    @Test
    fun forcePortraitHoldsPortraitWhileShownAndRestoresOnHide() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // overlay defaults forcePortrait to true, so showing the portrait template turns the
        // landscape activity to portrait until hide.
        val overlay = shown("a", template = "portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        overlay.hide()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun nativeCloseIgnoresClicksDuringItsCountdownThenHides() {
        shown("a")
        val quit = view<View>(R.id.quit_button)
        // With the default timeClose of 3 s, a click at 2800 ms leaves the container shown; 300 ms
        // later a click hides it and logs closed.
        advance(2800)
        quit.performClick()
        assertEquals(View.VISIBLE, layer().getChildAt(0).visibility)
        advance(300)
        quit.performClick()
        assertEquals("closed", events.last())
        assertEquals(View.GONE, layer().getChildAt(0).visibility)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun quitButtonScalesSizeTheBoxButtonAndCircleOfEachCloseButTheCoverSkipsInter() {
        // xhdpi means density 2, so the box is 50 dp × 1.5 × 2 = 150 px and the button 30 × 1.5 ×
        // 2 = 90 px. The circle is the box times the cover scale, 150 × 2 = 300, except for inter,
        // which keeps its fixed 1.8 and gets 270.
        for ((quitType, circle) in mapOf("native" to 300, "inter" to 270, "inter2" to 300, "inter3" to 300)) {
            val overlay = overlay(quitType = quitType)
            overlay.setQuitButtonScale(1.5f)
            overlay.setQuitButtonCoverScale(2f)
            AdInventory.put("unit", ad("a"))
            overlay.load()
            overlay.show()
            idle()
            // The scales are static and read on show, so they go back to 1 and 1.8 before the next
            // pass; the sizes being checked were already applied.
            overlay.setQuitButtonScale(1f)
            overlay.setQuitButtonCoverScale(1.8f)
            assertEquals(quitType, listOf(150, 90, circle),
                listOf(R.id.box_close, R.id.quit_button, R.id.quit_button_img2).map { view<View>(it).layoutParams.width })
            overlay.destroy()
        }
    }
}
