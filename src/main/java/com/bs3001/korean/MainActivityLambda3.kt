package com.bs3001.korean

import android.view.View
import android.view.WindowInsets

class MainActivityLambda3(
    private val activity: MainActivity,
    private val text: String,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets =
        activity.applyWindowInsets(text, first, second, third, view, insets)
}
