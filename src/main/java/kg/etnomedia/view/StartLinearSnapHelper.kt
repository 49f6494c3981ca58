/*
 * Snaps a RecyclerView so that the child whose decorated start edge lies nearest the start padding
 * lines up there. findSnapView picks that child and calculateDistanceToFinalSnap returns how far
 * to scroll, both measuring through distanceToStart on the axis the layout scrolls.
 */
package kg.etnomedia.view

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Snaps the item whose start edge is nearest the list's start to that start, instead of to the
 * centre as LinearSnapHelper does.
 */
class StartLinearSnapHelper : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        val distance = distanceToStart(layoutManager, targetView)
        // Only the scrolling axis gets the distance, so a child starting 30 px past the padding in
        // a horizontal list yields [30, 0].
        return if (layoutManager.canScrollHorizontally()) intArrayOf(distance, 0) else intArrayOf(0, distance)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        // Returns null when there are no children; on a tie minByOrNull keeps the lower index.
        return (0 until layoutManager.childCount)
            .mapNotNull { layoutManager.getChildAt(it) }
            .minByOrNull { abs(distanceToStart(layoutManager, it)) }
    }

    private fun distanceToStart(layoutManager: RecyclerView.LayoutManager, view: View): Int {
        val helper = if (layoutManager.canScrollHorizontally()) {
            OrientationHelper.createHorizontalHelper(layoutManager)
        } else {
            OrientationHelper.createVerticalHelper(layoutManager)
        }
        // Negative when the child starts before the padding.
        return helper.getDecoratedStart(view) - helper.startAfterPadding
    }
}
