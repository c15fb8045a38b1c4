/*
 * Enlarges a view's tap area through its parent.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View

/** Widens the touch area by [px] on each side, through the parent's TouchDelegate. */
fun View.increaseTouchScale(px: Int) {
    val parentView = parent as? View ?: return
    // Posted so the hit rect is read after layout. A parent keeps only the latest delegate.
    parentView.post {
        val rect = Rect()
        getHitRect(rect)
        rect.inset(-px, -px)
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}
