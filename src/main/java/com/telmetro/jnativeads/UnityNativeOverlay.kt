/*
 * Shows Google Mobile Ads native ads as an overlay on the current Unity activity, using one of
 * several layout templates and a close behaviour chosen by quitType. Construction inflates the
 * layout and creates the quit method on the UI thread. load() requests the primary ad, and in the
 * "inter2" sequence mode it also requests up to two more ad units in parallel. show() displays the
 * first loaded ad, or defers until a load reports success. onQuitRequested either hides the
 * overlay or steps to the next loaded ad in the sequence. Shared flags such as isLoading,
 * isShowing, isPaused and isDestroyed gate every entry point, and most state changes run on the
 * main thread through runOnUiThread or mainHandler.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

import java.util.Locale

class UnityNativeOverlay @JvmOverloads constructor(
    internal val callback: UnityNativeOverlayCallback,
    private val unitID: String,
    refreshTimeSeconds: Long = 30L,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    private val template: String,
    private val quitType: String,
    val paddingStart: Float,
    val paddingEnd: Float,
    val paddingTop: Float,
    val paddingBottom: Float,
    private val forcePortrait: Boolean = true,
    private val timeClose: Int = 3,
    // When false, a click on a single ad doesn't schedule a reload of a new one.
    internal val reloadOnClick: Boolean = true
) {
    internal val tag = "UnityNativeOverlay"

    /**
     * Assigned inside the init block's runOnUiThread, so it exists only once that block has run.
     * Public methods queue their work through runOnUiThread, so when called off the main thread
     * they run after it.
     */
    private lateinit var layout: ILayout
    internal lateinit var quitMethod: IQuitMethod
    private val unityActivity: Activity = UnityPlayer.currentActivity
    /**
     * Holds slot 1's ad; after the sequence advances, it holds whichever ad is on screen.
     * peekAd(1) reads this field rather than upcomingAds.
     */
    private var currentNativeAd: NativeAd? = null
    private var isShowing = false
    private var pendingShow = false
    internal var pendingAdvanceOnResume = false
    private var pendingClickReloadOnResume = false
    /**
     * Reset by load() and set by the first reported success or by the final failure. This makes
     * onLoadSucceed or onLoadFailed fire at most once per load cycle.
     */
    private var hasReportedLoadResult = false
    /**
     * Changed only while the overlay is showing, by onApplicationPause. The click-advance fallback
     * reads it to tell whether the click left the app.
     */
    private var isPaused = false
    /**
     * Covers only the primary request from load() or reloadNow(); upcoming slots track their own
     * requests in isLoadingUpcoming.
     */
    internal var isLoading = false

    // Close-button state to restore on resume: unlocked (true) or shown (false)
    private var pendingUnlockedOnResume: Boolean? = null

    // Set while the pending reload was scheduled by an ad click
    private var isScheduledReloadFromClick = false
    // Whether the current ad has already been shown
    private var currentAdShown = false
    /**
     * Never cleared once set, so ad callbacks that arrive after destroy() release the ad they
     * receive instead of keeping it.
     */
    internal var isDestroyed = false
        private set
    // Set briefly after a successful reload to debounce repeated reloads
    private var isNewAdReloaded = false
    /**
     * The single pending click reload, if any; cancelReload removes it from mainHandler and clears
     * it.
     */
    private var reloadRunnable: Runnable? = null
    // Fallback that advances to the next queued ad if pendingAdvanceOnResume is still set and the app never paused
    private var clickAdvanceFallbackRunnable: Runnable? = null
    /**
     * Bound to the main looper, so posted runnables touch this state on the same thread as the
     * runOnUiThread blocks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Feeds only the delay passed to scheduleReload: min(refresh, MAX_REFRESH_SECONDS) seconds,
     * times 1000 to get milliseconds.
     */
    private var refresh = refreshTimeSeconds

    // ===== Multi-ad / sequence quit mode (quitType == "inter2") =====
    // unitID holds 2 or 3 underscore-separated Ad Unit IDs loaded as one sequence.
    // Every other quit mode keeps the single-id behaviour; the sequence state
    // below stays empty unless quitType is "inter2".
    private val multiAdUnitIds: List<String> = if (quitType == "inter2")
        /**
         * For example, with quitType "inter2" and unitID " a_b__c", the result is [a, b, c]: parts
         * are trimmed and blanks dropped. A single id, or four or more ids, leaves isMultiAd
         * false.
         */
        unitID.split("_").map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
    internal val isMultiAd = multiAdUnitIds.size in 2..3
    /**
     * Outside multi-ad mode the whole unitID string is requested as is, including a joined string
     * of four or more ids.
     */
    private val primaryAdUnitId = if (isMultiAd) multiAdUnitIds[0] else unitID
    /**
     * Slots are 1-based: slot 1 is currentNativeAd and slot n ≥ 2 is upcomingAds[n - 1].
     * firstShownSlot is the slot showAd started from, which the label maths counts from.
     */
    private var currentAdSlot = 1
    private var firstShownSlot = 1
    /**
     * Index 0 is never filled by loadUpcomingAd. The list grows past multiAdUnitIds.size when a
     * late primary ad is appended, and load() trims it back.
     */
    private val upcomingAds: MutableList<NativeAd?> = MutableList(multiAdUnitIds.size) { null }
    private val isLoadingUpcoming: MutableList<Boolean> = MutableList(multiAdUnitIds.size) { false }
    // Which slots failed to load. Consulted by the sequence-length maths below
    // so the label only counts slots that can still show an ad.
    private val slotFailed: MutableList<Boolean> = MutableList(multiAdUnitIds.size) { false }
    /**
     * Counts both successes and failures in the current load cycle; onSlotFailed compares it with
     * the slot count.
     */
    private var slotsAttempted = 0
    /**
     * Stands in for slot 1's entry in slotSurvived, since slotFailed[0] is never set.
     */
    private var primaryLoadSucceeded = false

    // Inflates the chosen template and creates its quit method on the UI thread;
    // an unknown template throws there.
    init {
        // The layout must exist before createQuitMethod reads layout.adView, and it starts hidden
        // until showAd calls layout.show().
        unityActivity.runOnUiThread {
            layout = when (template) {
                "fullscreen2" -> Layout(this, R.layout.native_landscape, LayoutManager.other)
                "fullscreen" -> Layout(this, R.layout.native_fullscreen_media, LayoutManager.other)
                "landscape_2" -> Layout(this, R.layout.native_fullscreen_media_2, LayoutManager.other)
                "landscape_3" -> Layout(this, R.layout.native_landscape_fan, LayoutManager.other)
                "landscape_4" -> Layout(this, R.layout.native_landscape_banner, LayoutManager.other)
                "banner" -> Banner(this, R.layout.native_banner_legacy, LayoutManager.banner, false)
                "portrait" -> Layout(this, R.layout.native_portrait, LayoutManager.other, this.forcePortrait)
                "landscape" -> Layout(this, R.layout.native_landscape_2, LayoutManager.other)
                else -> throw IllegalArgumentException("Invalid template: $template")
            }
            quitMethod = createQuitMethod(layout.adView)
            layout.hide()
        }
    }

    val layoutByAdapter: Boolean
        get() = false

    /**
     * Starts a new load cycle unless the overlay is destroyed, already loading, showing, or still
     * holding an unshown ad. Each skip only logs, so repeated calls are harmless.
     */
    fun load() {
        unityActivity.runOnUiThread {
            if (isDestroyed) {
                Log.d(tag, "load() called after destroy(), skip."); return@runOnUiThread
            }
            if (isLoading) {
                Log.d(tag, "load() already in progress, skip."); return@runOnUiThread
            }
            if (isShowing) {
                Log.d(tag, "load() called while already showing, skip."); return@runOnUiThread
            }
            // After a shown ad is hidden, currentAdShown stays true. A new load is therefore
            // allowed, and its primary ad replaces and destroys the old one.
            if (currentNativeAd != null && !currentAdShown) {
                Log.d(tag, "load() called with an ad already loaded and unshown, skip."); return@runOnUiThread
            }

            isLoading = true
            hasReportedLoadResult = false
            // Counters are reset before any request goes out, so results from a previous sequence
            // can't be counted in this one.
            slotsAttempted = 0
            primaryLoadSucceeded = false
            firstShownSlot = 1
            currentAdSlot = 1

            // A fresh load starts the sequence over from slot 1: drop ads appended
            // past the sequence length, clear the failure flags and load every
            // upcoming slot alongside the primary one.
            while (upcomingAds.size > multiAdUnitIds.size) {
                // removeAt returns the appended ad, so it is destroyed as it leaves the queue.
                upcomingAds.removeAt(upcomingAds.size - 1)?.destroy()
            }
            while (slotFailed.size > multiAdUnitIds.size) slotFailed.removeAt(slotFailed.size - 1)
            for (i in slotFailed.indices) slotFailed[i] = false
            if (isMultiAd) {
                // Upcoming slots are requested before the primary one. A slot still filled from an
                // earlier sequence immediately counts as loaded through onSlotLoaded.
                for (slot in 2..multiAdUnitIds.size) loadUpcomingAd(slot)
            }

            val adLoader = AdLoader.Builder(unityActivity, primaryAdUnitId)
                .forNativeAd { nativeAd ->
                    isLoading = false

                    // A response that lands after destroy() is released right away and nothing
                    // else changes.
                    if (isDestroyed) {
                        nativeAd.destroy(); return@forNativeAd
                    }

                    Log.d(tag, "Native Ad First Loaded successfully.")
                    nativeAd.setOnPaidEventListener { callback.onAdPaid(it) }
                    primaryLoadSucceeded = true
                    // Example with three ids: the primary is still loading when show() picks slot
                    // 2, and the label reads "1 of 2". When the primary arrives it is appended as
                    // slot 4, the length counts slots 2 to 4, and the label becomes "1 of 3".
                    if (isMultiAd && currentAdSlot != 1) {
                        // The sequence has already moved past slot 1 — append this ad
                        // to the sequence without replacing the ad on screen.
                        upcomingAds.add(nativeAd)
                        slotFailed.add(false)
                        if (isShowing) {
                            (quitMethod as? InterClose2)?.refreshSequenceLength(actualSequenceLength())
                            updateAdSlotLabel()
                        }
                    } else {
                        // The previous ad (for example one already shown in an earlier cycle) is
                        // destroyed. The new ad is marked unshown so the guard in load() and
                        // show() treat it as waiting.
                        currentNativeAd?.destroy()
                        currentNativeAd = nativeAd
                        currentAdShown = false
                    }

                    // Counts this slot and, on the cycle's first success, reports it and runs any
                    // deferred show.
                    onSlotLoaded()
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        isLoading = false
                        if (isDestroyed) return
                        Log.d(tag, "Native Ad failed to load: ${adError.message}")
                        // A primary failure sets no slotFailed flag; slot 1 drops out of the
                        // sequence length because primaryLoadSucceeded stays false.
                        onSlotFailed(adError)
                    }

                    override fun onAdClicked() {
                        quitMethod.onAdClicked()
                        callback.onClicked()
                        // In a sequence, a click arms an advance to the next ad on resume, with a
                        // timed fallback. A single ad instead gets a delayed reload, if
                        // reloadOnClick allows it.
                        if (isMultiAd) {
                            pendingAdvanceOnResume = true
                            scheduleClickAdvanceFallback()
                        } else if (reloadOnClick) {
                            scheduleClickReload(OverlayConfig.CLICK_RELOAD_DELAY_MS, "onAdClicked")
                        }
                    }

                    override fun onAdImpression() {
                        Log.d(tag, "Native onAdImpression ${callback}")
                        callback.onImpression()
                    }
                })
                .withNativeAdOptions(getNativeAdOptions())
                .build()

            adLoader.loadAd(AdRequest.Builder().build())
            Log.d(tag, "Native Ad First loading...")
        }
    }

    fun show() {
        unityActivity.runOnUiThread {
            // Readiness is checked from slot 1, so a later slot that has loaded is enough while
            // the primary is still pending. Otherwise pendingShow lets reportSuccessOnce call
            // showAd when the load succeeds.
            val firstReadySlot = findReadySlotFrom(1)
            if (firstReadySlot != null) {
                pendingShow = false
                showAd()
            } else {
                Log.d(tag, "show() called before a native ad was loaded, will show once ready")
                pendingShow = true
            }
        }
    }

    // Displays the first already-loaded ad in the sequence and starts the quit method
    private fun showAd() {
        val slot = findReadySlotFrom(1) ?: return
        val nativeAd = peekAd(slot) ?: return
        // A slot other than 1 is chosen only when currentNativeAd is null, so no bound ad is
        // dropped here. Clearing the queue entry leaves the ad referenced only by currentNativeAd.
        if (slot != 1) upcomingAds[slot - 1] = null

        currentAdSlot = slot
        firstShownSlot = slot
        currentNativeAd = nativeAd
        isShowing = true
        currentAdShown = true
        layout.render(nativeAd)
        layout.adView.setNativeAd(nativeAd)
        if (isMultiAd) {
            (quitMethod as? InterClose2)?.setTotalAdsInSequence(actualSequenceLength())
            updateAdSlotLabel()
        }
        quitMethod.onShow()
        // scheduleReload only cancels pending reloads, so showing an ad stops any earlier click
        // reload.
        scheduleReload(minOf(refresh, OverlayConfig.MAX_REFRESH_SECONDS) * 1000, "OnShow")
        layout.show()
    }

    // Requests a fresh ad for the primary unit. Skipped in multi-ad mode
    // and debounced right after a successful reload.
    fun reloadNow(from: String = "ManualReload", allowReload: Boolean = true) {
        if (isMultiAd) {
            Log.d(tag, "$from → multi-ad sequence, manual reload disabled, skip."); return
        }
        // Debounce: if a reload succeeded very recently, skip this reload
        if (isNewAdReloaded) {
            if (allowReload && isShowing) {
                scheduleReload(minOf(refresh, OverlayConfig.MAX_REFRESH_SECONDS) * 1000, "$from-Debounced")
            }
            return
        }

        // Runs before the guards, so even a skipped reload clears the pending runnable and the
        // click flag.
        cancelReload()

        if (isDestroyed) {
            Log.d(tag, "$from → called after destroy(), skip."); return
        }
        if (isLoading) {
            Log.d(tag, "$from → Reload already in progress, skip."); return
        }
        isLoading = true

        Log.d(tag, "$from → Reloading native ad instantly...")

        val adLoader = AdLoader.Builder(unityActivity, primaryAdUnitId)
            .forNativeAd { nativeAd ->
                isLoading = false

                if (isDestroyed) {
                    nativeAd.destroy(); return@forNativeAd
                }

                Log.d(tag, "$from → Reload success: ${nativeAd.headline}")
                nativeAd.setOnPaidEventListener { callback.onAdPaid(it) }

                isNewAdReloaded = true
                // This posted clear is not removed by cancelReload or destroy; it always runs
                // after the delay.
                mainHandler.postDelayed({ isNewAdReloaded = false }, OverlayConfig.MIN_AD_VIEW_TIME_MS)

                currentNativeAd?.destroy()
                currentNativeAd = nativeAd
                // The ad is rendered straight into the layout whether or not the overlay is
                // visible. Marking it shown keeps load() from treating it as waiting to be shown.
                currentAdShown = true
                val shownByAdapter = layoutByAdapter
                layout.render(nativeAd)
                layout.adView.setNativeAd(nativeAd)
                if (shownByAdapter && isShowing) layout.show()

                if (allowReload && isShowing) {
                    scheduleReload(minOf(refresh, OverlayConfig.MAX_REFRESH_SECONDS) * 1000, "AfterManualReload")
                }
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isLoading = false
                    if (isDestroyed) return
                    Log.e(tag, "$from → Reload failed: ${adError.message}")
                    // scheduleReload only cancels pending reloads, so after a failure the previous
                    // ad stays on screen.
                    if (isShowing) scheduleReload(OverlayConfig.RETRY_AFTER_FAIL_DELAY_MS, "RetryAfterManualReloadFail")
                }

                override fun onAdClicked() {
                    quitMethod.onAdClicked()
                    callback.onClicked()
                    if (isMultiAd) {
                        pendingAdvanceOnResume = true
                        scheduleClickAdvanceFallback()
                    } else if (reloadOnClick) {
                        scheduleClickReload(OverlayConfig.CLICK_RELOAD_DELAY_MS, "onAdClicked")
                    }
                }

                override fun onAdImpression() {
                    callback.onImpression()
                }
            })
            .withNativeAdOptions(getNativeAdOptions())
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
        Log.d(tag, "$from Reloading...")
    }

    /**
     * onClosed fires only if the overlay was showing, so repeated hides report once. Loaded ads
     * are kept, so a later show() redisplays currentNativeAd.
     */
    fun hide() {
        unityActivity.runOnUiThread {
            layout.hide()
            cancelReload()
            cancelClickAdvanceFallback()
            if (isShowing) callback.onClosed()
            isShowing = false
            pendingShow = false
            isPaused = false
            pendingUnlockedOnResume = null
        }
    }

    fun destroy() {
        unityActivity.runOnUiThread {
            // Set first so that load callbacks still in flight release their ads instead of
            // storing them.
            isDestroyed = true
            cancelReload()
            cancelClickAdvanceFallback()
            isShowing = false
            isLoading = false
            pendingShow = false
            pendingUnlockedOnResume = null
            // The quit method and layout are torn down before the ads they display are destroyed.
            quitMethod.destroy()
            layout.destroy()
            currentNativeAd?.destroy()
            currentNativeAd = null
            // Release every queued slot too, not just the one currently shown.
            for (i in upcomingAds.indices) {
                upcomingAds[i]?.destroy()
                upcomingAds[i] = null
            }
        }
    }

    private fun peekAd(slot: Int): NativeAd? =
        if (slot == 1) currentNativeAd else upcomingAds.getOrNull(slot - 1)

    /**
     * Returns the lowest slot at or after from that holds a loaded ad; single-ad mode checks only
     * slot 1. An empty range, for example from 4 with three slots, gives null.
     */
    private fun findReadySlotFrom(from: Int): Int? {
        val totalSlots = if (isMultiAd) upcomingAds.size else 1
        for (slot in from..totalSlots) {
            if (peekAd(slot) != null) return slot
        }
        return null
    }

    // Number of slots, from the first shown one on, that loaded or haven't failed yet.
    private fun actualSequenceLength(): Int {
        // Example: firstShownSlot 1, primary loaded, slot 2 failed, slot 3 still loading or
        // loaded. The count is 2: slot 3 still counts while it loads.
        if (!isMultiAd) return 1
        var count = 0
        for (slot in firstShownSlot..upcomingAds.size) {
            if (slotSurvived(slot)) count++
        }
        return count
    }
    /**
     * Example: firstShownSlot 1 and slot 2 failed, so showing slot 3 gives position 2 and the
     * label "2 of 2".
     */
    private fun displayPositionForSlot(slot: Int): Int {
        var position = 0
        for (candidate in firstShownSlot..slot) {
            if (slotSurvived(candidate)) position++
        }
        return position
    }
    /**
     * Slots from 2 on count as alive while loading or loaded, and only a recorded failure removes
     * them. Appended slots past slotFailed's size read null and also count.
     */
    private fun slotSurvived(slot: Int): Boolean =
        if (slot == 1) primaryLoadSucceeded else slotFailed.getOrNull(slot - 1) != true
    private fun updateAdSlotLabel() {
        // Templates without an ad_slot_counter view get no label, and the method just returns.
        val label = layout.adView.findViewById<TextView>(R.id.ad_slot_counter) ?: return
        label.text = "${displayPositionForSlot(currentAdSlot)} of ${actualSequenceLength()}"
        label.visibility = View.VISIBLE
    }

    /**
     * Loads one queued slot into upcomingAds[slot - 1]. Out-of-range slots and requests made after
     * destroy() are ignored.
     */
    private fun loadUpcomingAd(slot: Int) {
        val index = slot - 1
        // Prevents duplicate requests for a slot that is already loading or already filled. A slot
        // still filled from a sequence hidden mid-way counts as loaded for this load.
        if (index !in upcomingAds.indices || isLoadingUpcoming[index] || isDestroyed) return
        if (upcomingAds[index] != null) { onSlotLoaded(); return }
        isLoadingUpcoming[index] = true

        val adLoader = AdLoader.Builder(unityActivity, multiAdUnitIds[index])
            .forNativeAd { nativeAd ->
                isLoadingUpcoming[index] = false
                if (isDestroyed) {
                    nativeAd.destroy(); return@forNativeAd
                }
                Log.d(tag, "Multi-ad slot $slot loaded successfully.")
                nativeAd.setOnPaidEventListener { callback.onAdPaid(it) }
                upcomingAds[index] = nativeAd
                onSlotLoaded()
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    isLoadingUpcoming[index] = false
                    if (isDestroyed) return
                    Log.e(tag, "Multi-ad slot $slot failed to load: ${adError.message}")
                    // The failure is recorded before the length is recomputed, so the label on
                    // screen stops counting this slot at once.
                    slotFailed[index] = true
                    if (isShowing) {
                        (quitMethod as? InterClose2)?.refreshSequenceLength(actualSequenceLength())
                        updateAdSlotLabel()
                    }
                    // Counts toward the cycle's attempts and reports failure only if every slot
                    // has now been attempted without a success.
                    onSlotFailed(adError)
                }

                override fun onAdClicked() {
                    quitMethod.onAdClicked()
                    callback.onClicked()
                    // Multi-ad: never reload — arm the advance-on-resume flag so the
                    // next queued ad is shown.
                    pendingAdvanceOnResume = true
                    scheduleClickAdvanceFallback()
                }

                override fun onAdImpression() {
                    callback.onImpression()
                }
            })
            .withNativeAdOptions(getNativeAdOptions())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * The advance flag and fallback are cleared first, so a click advance already handled on
     * resume can't fire a second time from the fallback.
     */
    fun onQuitRequested() {
        pendingAdvanceOnResume = false
        cancelClickAdvanceFallback()
        if (!isMultiAd) {
            hide(); return
        }
        advanceToNextAdOrClose()
    }

    private fun advanceToNextAdOrClose() {
        // Example: on slot 2, with slot 3 still loading and no slot 4, nothing is ready and the
        // overlay hides. A slot still in flight is not waited for.
        val nextSlot = findReadySlotFrom(currentAdSlot + 1)
        if (nextSlot == null) {
            hide(); return
        }
        val nextAd = peekAd(nextSlot) ?: return
        val previousAd = currentNativeAd
        // Cleared so this ad lives only in currentNativeAd and findReadySlotFrom won't offer it
        // again.
        upcomingAds[nextSlot - 1] = null

        currentAdSlot = nextSlot
        currentNativeAd = nextAd
        layout.render(nextAd)
        layout.adView.setNativeAd(nextAd)
        updateAdSlotLabel()
        // The previous ad is destroyed only after the view is bound to the new one.
        previousAd?.destroy()

        (quitMethod as? InterClose2)?.setTotalAdsInSequence(actualSequenceLength())
        (quitMethod as? InterClose2)?.setActiveSlot(displayPositionForSlot(currentAdSlot))
        quitMethod.onShow()
    }

    // Auto-refresh is disabled: this only cancels any pending reload and logs why.
    private fun scheduleReload(refreshTime: Long, from: String) {
        // Every call site reaches this, so their only effect is to cancel a pending click reload
        // and clear its flag.
        cancelReload()

        if (isMultiAd) {
            Log.d(tag, "$from → multi-ad sequence, auto-refresh disabled, skip."); return
        }
        Log.d(tag, "$from → auto-refresh disabled, skip.")
    }

    // Schedules a reload after a click and marks it as click-originated so
    // onApplicationPause(false) can restore it if a pause cancelled it.
    internal fun scheduleClickReload(delayMs: Long, from: String) {
        // cancelReload clears isScheduledReloadFromClick, so the flag must be set after it.
        cancelReload()
        isScheduledReloadFromClick = true
        reloadRunnable = Runnable { reloadNow(from, true) }
        mainHandler.postDelayed(reloadRunnable!!, delayMs)
    }
    fun cancelReload() {
        reloadRunnable?.let { mainHandler.removeCallbacks(it) }
        reloadRunnable = null
        isScheduledReloadFromClick = false
    }

    /**
     * Covers clicks that never pause the app: after MULTI_AD_CLICK_ADVANCE_FALLBACK_MS it advances
     * if the click is still pending. If no next ad is ready, pendingAdvanceOnResume stays set for
     * the next resume.
     */
    internal fun scheduleClickAdvanceFallback() {
        cancelClickAdvanceFallback()
        clickAdvanceFallbackRunnable = Runnable {
            clickAdvanceFallbackRunnable = null
            // Advance only if the click didn't pause the app and another ad is ready.
            if (!isPaused && pendingAdvanceOnResume && findReadySlotFrom(currentAdSlot + 1) != null) {
                onQuitRequested()
            }
        }
        mainHandler.postDelayed(clickAdvanceFallbackRunnable!!, OverlayConfig.MULTI_AD_CLICK_ADVANCE_FALLBACK_MS)
    }

    private fun cancelClickAdvanceFallback() {
        clickAdvanceFallbackRunnable?.let { mainHandler.removeCallbacks(it) }
        clickAdvanceFallbackRunnable = null
    }

    /**
     * Pausing cancels the click fallback and any reload and pauses the quit method. Resuming
     * either advances the sequence, restores a deferred click reload, or resumes the quit method.
     */
    fun onApplicationPause(pause: Boolean) {
        unityActivity.runOnUiThread {
            // Ignored while hidden or destroyed, so isPaused and the deferred flags change only
            // during a showing overlay.
            if (!isShowing || isDestroyed) return@runOnUiThread

            isPaused = pause

            if (pause) {
                cancelClickAdvanceFallback()
                quitMethod.onPause(true)
                // Only a click-originated reload needs restoring on resume;
                // a scheduled auto-refresh simply stays cancelled.
                if (isScheduledReloadFromClick) pendingClickReloadOnResume = true
                // Cancelled only after the click flag has been read, because cancelReload clears
                // it.
                cancelReload()
                return@runOnUiThread
            }

            // Returning after a multi-ad click advances to the next ad.
            if (pendingAdvanceOnResume) {
                // Advances to the next ready ad, or hides the overlay if none is loaded.
                onQuitRequested()
                return@runOnUiThread
            }

            // Replay a close-button state deferred while paused, otherwise just resume.
            pendingUnlockedOnResume?.let { unlocked ->
                pendingUnlockedOnResume = null
                if (unlocked) quitMethod.showUnlocked() else quitMethod.onShow()
            } ?: quitMethod.onPause(false)

            if (pendingClickReloadOnResume) {
                pendingClickReloadOnResume = false
                // The click reload restarts with the full CLICK_RELOAD_DELAY_MS rather than the
                // time left before the pause.
                scheduleClickReload(OverlayConfig.CLICK_RELOAD_DELAY_MS, "onAdClickedResume")
                return@runOnUiThread
            }

            scheduleReload(minOf(refresh, OverlayConfig.MAX_REFRESH_SECONDS) * 1000, "OnResume")
        }
    }

    // Creates the close behaviour for the configured quitType
    private fun createQuitMethod(adView: NativeAdView): IQuitMethod = when (quitType) {
        "inter" -> InterClose(this, adView, timeClose)
        "inter2" -> InterClose2(this, adView)
        "inter3" -> InterClose3(this, adView)
        "native" -> NativeClose(this, adView)
        else -> NoneClose()
    }

    private fun getNativeAdOptions(): NativeAdOptions {
        // AdChoices goes top-right for the banner template and bottom-right for every other
        // template.
        val adChoicesPlacement = if (template == "banner") {
            NativeAdOptions.ADCHOICES_TOP_RIGHT
        } else {
            NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
        }

        val builder = NativeAdOptions.Builder()
        builder.setAdChoicesPlacement(adChoicesPlacement)

        // Video ads start muted and request neither custom controls nor click-to-expand.
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .setCustomControlsRequested(false)
            .setClickToExpandRequested(false)
            .build()
        builder.setVideoOptions(videoOptions)

        return builder.build()
    }

    // Reports a successful load to the callback exactly once per load.
    // If show() was called before the ad was loaded, the pending show happens now.
    private fun reportSuccessOnce(){
        if (!hasReportedLoadResult) {
            hasReportedLoadResult = true
            callback.onLoadSucceed()
            if (pendingShow) {
                pendingShow = false
                showAd()
            }
        }
    }
    // Counts a successful slot and reports the load result to the callback.
    private fun onSlotLoaded() {
        slotsAttempted++
        reportSuccessOnce()
    }
    /**
     * Example with three slots: if the primary, slot 2 and slot 3 all fail, the third failure
     * reaches 3 attempts and onLoadFailed gets that last error. After any success, failures are
     * only counted.
     */
    internal fun onSlotFailed(error: LoadAdError) {
        slotsAttempted++
        if (hasReportedLoadResult) return
        // The load only fails once every slot in the sequence has been attempted
        // without any success; single-ad mode fails on its first failure.
        val totalSlots = if (isMultiAd) multiAdUnitIds.size else 1
        if (slotsAttempted >= totalSlots) {
            hasReportedLoadResult = true
            callback.onLoadFailed(error)
        }
    }

    /**
     * The scale is set on each quit class itself, so it applies to every quit style, not only this
     * overlay's quitMethod.
     */
    fun setQuitButtonScale(scale: Float) {
        InterClose.setQuitButtonScale(scale)
        InterClose2.setQuitButtonScale(scale)
        InterClose3.setQuitButtonScale(scale)
        NativeClose.setQuitButtonScale(scale)
    }

    /**
     * InterClose has no circle scale; the cover scale reaches only the other three styles.
     */
    fun setQuitButtonCoverScale(scale: Float) {
        InterClose2.setQuitButtonCircleScale(scale)
        InterClose3.setQuitButtonCircleScale(scale)
        NativeClose.setQuitButtonCircleScale(scale)
    }

    /**
     * Has an effect only when the layout is a Banner. A value starting with "#" is passed on as a
     * colour, and any other name resolves to a built-in theme.
     */
    fun setBannerTheme(theme: String) {
        unityActivity.runOnUiThread {
            (layout as? Banner)?.let { banner ->
                if (theme.startsWith("#")) {
                    try {
                        banner.setTheme(theme)
                    } catch (_: IllegalArgumentException) {
                        Log.e(tag, "Invalid hex_color for banner theme: $theme")
                        banner.setTheme(BannerTheme.DARK)
                    }
                    return@runOnUiThread
                }
                // Locale.ROOT keeps case folding independent of the device language; unknown names
                // fall back to DARK.
                val resolvedTheme = when (theme.lowercase(Locale.ROOT)) {
                    "light"      -> BannerTheme.LIGHT
                    "dark"       -> BannerTheme.DARK
                    else         -> BannerTheme.DARK
                }
                banner.setTheme(resolvedTheme)
            }
        }
    }

    /**
     * The new value is stored for later delays. While the overlay is showing, scheduleReload runs
     * at once, which only cancels any pending reload.
     */
    fun setRefreshTime(seconds: Long) {
        unityActivity.runOnUiThread {
            refresh = seconds
            if (!isDestroyed && isShowing) {
                scheduleReload(minOf(seconds, OverlayConfig.MAX_REFRESH_SECONDS) * 1000, "OnRefreshTimeChanged")
            }
        }
    }
}
