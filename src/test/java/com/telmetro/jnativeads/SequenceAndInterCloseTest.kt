/*
 * Tests the fullscreen template with the inter, inter2 and inter3 closes: the inter countdown and
 * its pause, the inter2 sequence over the unit id "a_b_c", and the inter3 unlock on an ad click.
 * The tests read the slot counter, the close box's visibility and the headline from the fullscreen
 * layer, and they click the close through quit_button.
 */
package com.telmetro.jnativeads

import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.AdInventory
import org.junit.Assert.assertEquals
import org.junit.Test

class SequenceAndInterCloseTest : OverlayTestBase() {
    private fun label() = view<TextView>(R.id.ad_slot_counter, "fullscreen").text.toString()
    private fun closeBox() = view<View>(R.id.box_close, "fullscreen").visibility
    private fun clickClose() = view<View>(R.id.quit_button, "fullscreen").performClick()

    /** Puts one ad under each named unit id and shows the inter2 sequence of "a_b_c". */
    private fun sequence(vararg units: String, showBeforeLoad: Boolean = false) =
        overlay("fullscreen", "inter2", unitID = "a_b_c").also {
            // Only the named units get an ad, so a unit left out stands for a slot whose load
            // fails; with showBeforeLoad, show is called before the load runs.
            for (unit in units) AdInventory.put(unit, ad(unit))
            if (showBeforeLoad) it.show()
            it.load()
            idle()
            if (!showBeforeLoad) it.show()
        }

    @Test
    fun interKeepsTheCloseHiddenForTimeCloseAndAPauseHoldsTheCountdown() {
        val overlay = overlay("fullscreen", "inter", timeClose = 5)
        AdInventory.put("unit", ad("a"))
        overlay.load()
        overlay.show()
        idle()
        advance(2000)
        // With timeClose 5, 2000 ms have run, and the pause holds the 3000 ms left through 10000
        // ms. After the resume, 2800 ms leave 200 ms, so the click is ignored while the box stays
        // hidden, and 300 ms more unlock it.
        overlay.onApplicationPause(true)
        advance(10000)
        overlay.onApplicationPause(false)
        advance(2800)
        clickClose()
        assertEquals(View.INVISIBLE, closeBox())
        advance(300)
        assertEquals(View.VISIBLE, closeBox())
        clickClose()
        assertEquals("closed", events.last())
    }

    @Test
    fun sequenceWalksEverySlotAndTheLastCloseHides() {
        sequence("a", "b", "c")
        // A single loaded is logged for the whole sequence, and the counter starts at "1 of 3".
        assertEquals(listOf("loaded", "impression", "paid 1500"), events)
        assertEquals("1 of 3" to "a headline", label() to headline("fullscreen"))
        // This click comes before the 3 s countdown ends and is ignored; each later slot gets its
        // own 3 s before a click moves on.
        clickClose()
        advance(3000)
        clickClose()
        assertEquals("2 of 3" to "b headline", label() to headline("fullscreen"))
        advance(3000)
        clickClose()
        assertEquals("3 of 3" to "c headline", label() to headline("fullscreen"))
        advance(3000)
        clickClose()
        // The click on the last slot hides the overlay and logs closed once.
        assertEquals(listOf("closed"), events.filter { it == "closed" })
    }

    @Test
    fun aFailedSlotLeavesTheCountAndIsSkipped() {
        // Unit b has no ad, so its slot drops out of the count and the next click goes straight to
        // c.
        sequence("a", "c")
        assertEquals("1 of 2", label())
        advance(3000)
        clickClose()
        assertEquals("2 of 2" to "c headline", label() to headline("fullscreen"))
    }

    @Test
    fun aLatePrimaryAdIsAppendedAsAnExtraSlot() {
        // With show called first, slot 1 shows b and a's ad is added after it as slot 2.
        sequence("a", "b", showBeforeLoad = true)
        assertEquals("1 of 2" to "b headline", label() to headline("fullscreen"))
        advance(3000)
        clickClose()
        assertEquals("2 of 2" to "a headline", label() to headline("fullscreen"))
    }

    @Test
    fun aClickInTheSequenceAdvancesOnResumeOrAfter250ms() {
        val overlay = sequence("a", "b", "c")
        view<View>(R.id.ad_headline, "fullscreen").performClick()
        // The paused click waits; the resume moves to b at once with no 250 ms delay, while an
        // unpaused click moves to c after 250 ms.
        overlay.onApplicationPause(true)
        advance(1000)
        assertEquals("a headline", headline("fullscreen"))
        overlay.onApplicationPause(false)
        assertEquals("b headline", headline("fullscreen"))
        view<View>(R.id.ad_headline, "fullscreen").performClick()
        advance(250)
        assertEquals("c headline", headline("fullscreen"))
    }

    @Test
    fun everySlotFailingReportsOneFailure() {
        // No unit has an ad, and the three slot failures are reported as one failed entry.
        sequence()
        assertEquals(listOf("failed 3 No fill."), events)
    }

    @Test
    fun aSlotLeftQueuedByHideCountsAsLoadedForTheNextLoad() {
        val overlay = sequence("a", "b")
        // Hiding with slot b still queued keeps it for the next load, which logs loaded without
        // any new ad put in.
        overlay.hide()
        events.clear()
        overlay.load()
        idle()
        assertEquals(listOf("loaded"), events)
    }

    @Test
    fun inter3UnlocksTheCloseAtOnceOnAnAdClick() {
        shown("a", template = "fullscreen", quitType = "inter3")
        // The close starts hidden, and a call-to-action click unlocks it well before its 3 s run
        // out.
        assertEquals(View.INVISIBLE, closeBox())
        view<View>(R.id.ad_call_to_action, "fullscreen").performClick()
        assertEquals(View.VISIBLE, closeBox())
        clickClose()
        assertEquals("closed", events.last())
    }
}
