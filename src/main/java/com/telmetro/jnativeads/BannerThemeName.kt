/*
 * String names for the light and dark banner themes.
 */
package com.telmetro.jnativeads

object BannerThemeName {
    const val LIGHT = "light"
    const val DARK = "dark"
}
