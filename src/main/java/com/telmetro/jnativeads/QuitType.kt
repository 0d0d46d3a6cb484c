/*
 * String keys naming quit methods: native or one of three interstitial variants.
 */
package com.telmetro.jnativeads

object QuitType {
    const val NATIVE = "native"
    const val INTER = "inter"
    const val INTER_2 = "inter2"
    const val INTER_3 = "inter3"
}
