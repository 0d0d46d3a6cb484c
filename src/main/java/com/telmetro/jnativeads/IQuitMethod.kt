package com.telmetro.jnativeads

/**
 * Only onShow and destroy must be implemented. isUnlocked defaults to false.
 */
interface IQuitMethod {
    /**
     * Called when the ad is shown to the user.
     */
    fun onShow()

    /**
     * Cleans up any resources or listeners.
     */
    fun destroy()

    /**
     * Optional: shows the unlocked state.
     */
    fun showUnlocked() = Unit

    /**
     * Optional: Checks if premium is unlocked.
     * Default returns false.
     */
    fun isUnlocked(): Boolean = false

    /**
     * Optional: Called on app lifecycle pause.
     */
    fun onPause(pause: Boolean) = Unit

    /**
     * Optional: Called when the user clicks the ad.
     */
    fun onAdClicked() = Unit
}
