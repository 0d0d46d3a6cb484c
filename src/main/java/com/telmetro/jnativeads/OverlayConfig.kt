/*
 * Shared overlay constants: log tag, timing limits with unit-suffixed names, and two compile-time
 * feature switches, both off.
 */
package com.telmetro.jnativeads

object OverlayConfig {
    const val TAG = "UnityNativeOverlay"
    const val MAX_REFRESH_SECONDS = 30L
    const val MIN_AD_VIEW_TIME_MS = 1000L
    const val RETRY_AFTER_FAIL_DELAY_MS = 30000L
    const val CLICK_RELOAD_DELAY_MS = 250L
    const val MULTI_AD_CLICK_ADVANCE_FALLBACK_MS = 250L
    const val AUTO_REFRESH_ENABLED = false
    const val LAYOUT_BY_ADAPTER_ENABLED = false
}
