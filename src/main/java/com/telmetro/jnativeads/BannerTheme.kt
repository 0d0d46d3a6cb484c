/*
 * Two fixed schemes that setTheme maps to white or black backgrounds.
 */
package com.telmetro.jnativeads

enum class BannerTheme {
    LIGHT, DARK,
}
