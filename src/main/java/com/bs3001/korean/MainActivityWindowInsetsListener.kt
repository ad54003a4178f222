/*
 * Forwards inset dispatch for a view to the activity's applyWindowInsets, adding the screen name
 * and the horizontal, top and bottom values fixed at construction.
 */
package com.bs3001.korean

import android.view.View
import android.view.WindowInsets

class MainActivityWindowInsetsListener(
    private val activity: MainActivity,
    private val screen: String,
    private val horizontal: Int,
    private val top: Int,
    private val bottom: Int,
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets =
        activity.applyWindowInsets(screen, horizontal, top, bottom, view, insets)
}
