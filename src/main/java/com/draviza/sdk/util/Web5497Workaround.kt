package com.draviza.sdk.util

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Android issue 5497: a full-screen activity is not resized when the soft keyboard opens, so a web
 * page's input field ends up under the keyboard. This fits the content view to the visible height.
 */
object Web5497Workaround {
    fun assistActivity(activity: Activity) {
        // With no content child there is nothing to resize.
        val child = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) ?: return
        // The last bottom seen. Work is done only when it moves, because setting the height
        // triggers another global layout.
        var previous = 0
        child.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            child.getWindowVisibleDisplayFrame(visible)
            if (visible.bottom != previous) {
                // For example, full 2000 and bottom 1200 hide 800, which is more than 500, so the
                // view becomes 1200 high.
                val full = child.rootView.height
                // More than a quarter of the screen hidden means the keyboard is open.
                child.layoutParams.height =
                    if (full - visible.bottom > full / 4) visible.bottom else ViewGroup.LayoutParams.MATCH_PARENT
                child.requestLayout()
                previous = visible.bottom
            }
        }
    }
}
