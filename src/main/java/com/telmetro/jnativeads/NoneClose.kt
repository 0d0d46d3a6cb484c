/*
 * No-op quit method for overlays that show no close control.
 */
package com.telmetro.jnativeads

open class NoneClose : IQuitMethod {
    override fun destroy() {

    }

    override fun onShow() {

    }
}
