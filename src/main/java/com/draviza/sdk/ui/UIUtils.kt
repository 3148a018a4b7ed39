package com.draviza.sdk.ui

import android.os.SystemClock
import android.view.Gravity
import android.widget.TextView

/**
 * One guard is shared by every screen, so a tap on one button also blocks a tap on another within
 * INTERVAL.
 */
object UIUtils {
    private const val INTERVAL = 500L
    private var lastClick: Long? = null

    /** Lets a tap through and drops any further tap that comes within INTERVAL ms of it. */
    fun isOneClick(): Boolean {
        // uptimeMillis never goes back, so changing the wall clock can neither block nor free
        // taps.
        val now = SystemClock.uptimeMillis()
        val last = lastClick
        // A clock behind the last tap (a restarted test clock) counts as a new tap.
        if (last != null && now - last in 0 until INTERVAL) return false
        // A dropped tap does not move lastClick. With taps at 1000, 1400 and 1500 ms, the second
        // is dropped and the third passes, 500 ms after the first.
        lastClick = now
        return true
    }
}

/**
 * Gives a login/bind button its label, its background colour and, when the app has the mipmap
 * of this name, its icon on the left.
 */
internal fun TextView.providerButton(label: String, icon: String, color: Int) {
    text = label
    gravity = Gravity.CENTER
    setTextColor(0xFFFFFFFF.toInt())
    setBackgroundColor(color)
    val pad = (12 * resources.displayMetrics.density).toInt()
    setPadding(pad, pad, pad, pad)
    compoundDrawablePadding = pad
    val id = resources.getIdentifier(icon, "mipmap", context.packageName)
    if (id != 0) setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0)
}
