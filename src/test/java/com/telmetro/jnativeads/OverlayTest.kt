/*
 * Tests the overlay's load, show, hide and destroy on the banner template through the event log
 * that the base class's callback fills, and also the reload timing, the banner theme and the
 * clamped placement. Posted work runs only when idle or advance drives the main looper, so each
 * test picks exactly when loads and delays complete.
 */
package com.telmetro.jnativeads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdInventory
import org.junit.Assert.assertEquals
import org.junit.Test

class OverlayTest : OverlayTestBase() {
    @Test
    fun loadReportsOnceAndSkipsWhileLoadingHoldingOrShowing() {
        val overlay = overlay()
        AdInventory.put("unit", ad("a"), ad("b"), ad("c"))
        overlay.load()
        // Two loads before the looper runs, and a third after the first one completes, still log a
        // single loaded.
        overlay.load()
        idle()
        overlay.load()
        idle()
        assertEquals(listOf("loaded"), events)
        overlay.show()
        // A load while ad a is showing does not replace it; impression and paid are logged only
        // once show has run.
        overlay.load()
        idle()
        assertEquals("a headline", headline())
        assertEquals(listOf("loaded", "impression", "paid 1500"), events)
    }

    @Test
    fun loadFailsWhenTheInventoryIsEmpty() {
        // With nothing put in the inventory the load fails with code 3 and the message "No fill.",
        // and nothing else is logged.
        overlay().load()
        idle()
        assertEquals(listOf("failed 3 No fill."), events)
    }

    @Test
    fun showRendersTheAdAndReportsImpressionAndPaid() {
        shown("a")
        assertEquals("a headline", headline())
        assertEquals("a body", view<TextView>(R.id.ad_body).text.toString())
        assertEquals("a install", view<TextView>(R.id.ad_call_to_action).text.toString())
        // The container is the layer's only child because each test starts a new activity, and the
        // layer is looked up by tag on that activity.
        assertEquals(View.VISIBLE, layer().getChildAt(0).visibility)
        assertEquals(listOf("loaded", "impression", "paid 1500"), events)
        // A click on the registered call-to-action view must reach onClicked.
        view<View>(R.id.ad_call_to_action).performClick()
        assertEquals("clicked", events.last())
    }

    @Test
    fun showBeforeTheAdArrivesShowsItOnceLoaded() {
        val overlay = overlay()
        // show comes before any ad is put in or loaded, and the ad is still rendered and reported
        // once the load completes.
        overlay.show()
        AdInventory.put("unit", ad("a"))
        overlay.load()
        idle()
        assertEquals("a headline", headline())
        assertEquals(listOf("loaded", "impression", "paid 1500"), events)
    }

    @Test
    fun hideReportsClosedOnce() {
        val overlay = shown("a")
        overlay.hide()
        // The second hide must not log a second closed.
        overlay.hide()
        assertEquals(View.GONE, layer().getChildAt(0).visibility)
        assertEquals(1, events.count { it == "closed" })
    }

    @Test
    fun destroyDetachesTheViewsAndStopsLoading() {
        val overlay = shown("a", "b")
        overlay.destroy()
        assertEquals(0, layer().childCount)
        // After destroy the layer has no container, and a later load logs nothing even though ad b
        // is still in the inventory.
        overlay.load()
        idle()
        assertEquals(listOf("loaded", "impression", "paid 1500"), events)
    }

    @Test
    fun clickReloadsANewAdAfter250msAndPauseHoldsItUntilResume() {
        val overlay = shown("a", "b", "c")
        view<View>(R.id.ad_headline).performClick()
        // The new ad comes exactly 250 ms after the click: at 249 ms ad a still shows, at 250 ms
        // ad b does, with a fresh impression and paid.
        advance(249)
        assertEquals("a headline", headline())
        advance(1)
        assertEquals("b headline", headline())
        assertEquals(listOf("clicked", "impression", "paid 1500"), events.takeLast(3))

        view<View>(R.id.ad_headline).performClick()
        // A pause taken right after the click holds the reload, so 5000 ms pass with ad b still
        // shown, and ad c appears within 250 ms of the resume.
        overlay.onApplicationPause(true)
        advance(5000)
        assertEquals("b headline", headline())
        overlay.onApplicationPause(false)
        advance(250)
        assertEquals("c headline", headline())
    }

    @Test
    fun reloadNowIsDebouncedForASecondAfterASuccess() {
        val overlay = shown("a", "b", "c")
        overlay.reloadNow()
        idle()
        assertEquals("b headline", headline())
        // This call falls within a second of the last success and is dropped; after 1000 ms more
        // the next one gets through to ad c.
        overlay.reloadNow()
        idle()
        assertEquals("b headline", headline())
        advance(1000)
        overlay.reloadNow()
        idle()
        assertEquals("c headline", headline())
    }

    @Test
    fun refreshTimeSchedulesNoAutoRefresh() {
        val overlay = shown("a", "b")
        // Even a one-second refresh time leaves ad a in place after 5000 ms.
        overlay.setRefreshTime(1)
        advance(5000)
        assertEquals("a headline", headline())
    }

    @Test
    fun bannerThemeSetsColoursByLuminanceAndFallsBackToDark() {
        val overlay = overlay()
        fun colours() = listOf(
            (view<View>(R.id.native_ad_view).background as ColorDrawable).color,
            view<TextView>(R.id.ad_headline).currentTextColor,
        )
        // light gives a white background with black text; red counts as dark by luminance and gets
        // white text; the five-digit "#12345" does not parse and falls back to the dark pair,
        // black with white text.
        overlay.setBannerTheme("light")
        assertEquals(listOf(Color.WHITE, Color.BLACK), colours())
        overlay.setBannerTheme("#FF0000")
        assertEquals(listOf(Color.RED, Color.WHITE), colours())
        overlay.setBannerTheme("#12345")
        assertEquals(listOf(Color.BLACK, Color.WHITE), colours())
    }

    @Test
    fun bannerPlacementIsClampedOnScreen() {
        // x 5000 lies past the right edge and y -50 above the top; the container keeps its 300 by
        // 200 size while its margins are pulled to the screen width minus 300 and to 0.
        overlay(x = 5000f, y = -50f)
        val params = layer().getChildAt(0).layoutParams as FrameLayout.LayoutParams
        val screen = activity.windowManager.maximumWindowMetrics.bounds
        assertEquals(listOf(300, 200, screen.width() - 300, 0),
            listOf(params.width, params.height, params.leftMargin, params.topMargin))
    }
}
