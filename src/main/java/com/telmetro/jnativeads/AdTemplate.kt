/*
 * Holds the string keys that name each ad layout template: portrait, several landscape variants,
 * banner and two fullscreen variants.
 */
package com.telmetro.jnativeads

object AdTemplate {
    const val PORTRAIT = "portrait"
    const val LANDSCAPE = "landscape"
    const val LANDSCAPE_2 = "landscape_2"
    const val LANDSCAPE_3 = "landscape_3"
    const val LANDSCAPE_4 = "landscape_4"
    const val BANNER = "banner"
    const val FULLSCREEN = "fullscreen"
    const val FULLSCREEN_2 = "fullscreen2"
}
