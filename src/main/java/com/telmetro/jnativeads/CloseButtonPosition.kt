/*
 * The corners where a close button can be placed: top left or top right.
 */
package com.telmetro.jnativeads

enum class CloseButtonPosition {
    TOP_LEFT,
    TOP_RIGHT,
}
