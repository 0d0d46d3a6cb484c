/*
 * Implemented on the Unity side by an AndroidJavaProxy. The overlay reports each event of its ads
 * through it.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError

interface UnityNativeOverlayCallback {
    fun onLoadSucceed()
    fun onLoadFailed(error: LoadAdError)
    fun onImpression()
    fun onClicked()
    fun onClosed()
    fun onAdPaid(adValue: AdValue)
}
