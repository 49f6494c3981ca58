// Replacement for the AutoScrollViewPager library (pl.pzienowicz, not served): a ViewPager that
// turns to the next page, wrapping round, every `interval` ms once startAutoScroll was called, and
// pauses while a finger is down when setStopScrollWhenTouch(true).
package pl.pzienowicz.autoscrollviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class AutoScrollViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    var interval: Long = 4000
    private var scrolling = false
    private var stopScrollWhenTouch = false
    private var detachedWhileScrolling = false

    private val next = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) setCurrentItem((currentItem + 1) % count, true)
            postDelayed(this, interval)
        }
    }

    fun startAutoScroll(delay: Int) {
        scrolling = true
        removeCallbacks(next)
        postDelayed(next, delay.toLong())
    }

    fun setStopScrollWhenTouch(stop: Boolean) {
        stopScrollWhenTouch = stop
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (stopScrollWhenTouch && scrolling) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> removeCallbacks(next)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> postDelayed(next, interval)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // Scrolling stops while the pager is off the window and goes on when it is back.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (detachedWhileScrolling) postDelayed(next, interval)
        detachedWhileScrolling = false
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(next)
        detachedWhileScrolling = scrolling
        super.onDetachedFromWindow()
    }
}
