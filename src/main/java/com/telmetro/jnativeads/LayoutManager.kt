/*
 * The two full-screen layers that hold the overlays over the Unity activity's content: one for the
 * banner template and one for the others. Each is added the first time it is asked for on the
 * current activity, so it must be asked for on the UI thread.
 */
package com.telmetro.jnativeads

import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer

object LayoutManager {
    val banner: FrameLayout
        get() = layer("jnativeads_banner")
    val other: FrameLayout
        get() = layer("jnativeads_other")

    private fun layer(tag: String): FrameLayout {
        val content = UnityPlayer.currentActivity.findViewById<ViewGroup>(android.R.id.content)
        return content.findViewWithTag(tag) ?: FrameLayout(content.context).also {
            it.tag = tag
            content.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
