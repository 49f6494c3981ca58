/*
 * Builds the home screen from home page data cached in Prefs: an auto-scrolling slider of editor
 * picks, a horizontal "exclusive" list, then one titled horizontal list per category, with
 * collection banners in between. Category headings, lists and banners are created in code and
 * appended to the same container in call order, so the order of the init calls fixes what appears
 * on screen. Taps on a video, a banner or "see all" navigate to other screens with arguments
 * packed in a Bundle. A shared touch listener lets the horizontal lists keep horizontal drags
 * while passing vertical drags to the outer scroll view. The host can observe the vertical scroll
 * offset through scrollListener.
 */
package kg.etnomedia.ui.home.tabs

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Category
import kg.etnomedia.models.Video
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.getPixel
import kg.etnomedia.utils.loadImageRounded
import kg.etnomedia.view.StartLinearSnapHelper
import kotlinx.android.synthetic.main.fragment_main.view.*
import kotlin.math.abs

class MainFragment : Fragment(R.layout.fragment_main) {

    /**
     * Read once when the fragment is constructed; if it is null, none of the sections below are
     * built.
     */
    private val homePageData = Prefs.instance.getHomePageData()

    /**
     * Optional host callback that receives the outer scroll view's current vertical offset.
     */
    var scrollListener: ((scrollY: Int) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewPager()
        initExclusiveList()
        initCategories()
        requireView().nestedScrollView.setOnScrollChangeListener { _: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            Log.e("TAG", "scrollY: $scrollY")
            scrollListener?.invoke(scrollY)
        }
    }

    private fun initViewPager() {
        if (homePageData != null) {
            val adapter = SliderAdapter(requireContext(), homePageData.editor_picks) { showVideoPage(it) }
            requireView().viewPager.adapter = adapter
            requireView().viewPager.startAutoScroll(8000)
            requireView().viewPager.interval = 4000
            requireView().viewPager.setStopScrollWhenTouch(true)
            requireView().dotsIndicator.setViewPager(requireView().viewPager)
        }
    }

    private fun initExclusiveList() {
        if (homePageData != null) {
            // The exclusive list uses the featured videos, with the localized "exclusive" string
            // as its heading text.
            val adapter = VideoAdapter(requireContext(), homePageData.featured, getString(R.string.exclusive), null, true) { showVideoPage(it) }
            requireView().recyclerViewExclusive.adapter = adapter

            // Snapping and the touch handover match the per-category lists built in
            // getRecyclerView.
            requireView().recyclerViewExclusive.addOnItemTouchListener(TouchListener())
            val snapHelper = StartLinearSnapHelper()
            snapHelper.attachToRecyclerView(requireView().recyclerViewExclusive)
        }
    }

    private fun showVideoPage(it: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", it)
        bundle.putString("title", it.title)
        findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }

    private fun initCategories() {
        if (homePageData != null) {
            if (homePageData.videos_by_category != null) {
                // i counts the banners added so far; with 5 categories, banners 0, 1 and 2 follow
                // the categories at indices 0, 2 and 4.
                var i = 0
                // A collection banner follows every other category, at most four of them
                homePageData.videos_by_category!!.forEachIndexed { index, category ->
                    initCategory(category)
                    if (index % 2 == 0 && i < 4) {
                        initCollection(i)
                        i++
                    }
                }
            }
        }
    }

    /**
     * pos indexes both arrays and is also sent as collectionId, so it must lie in 0..3; the i < 4
     * guard in initCategories keeps it there.
     */
    private fun initCollection(pos: Int) {
        val images = arrayOf(
            R.drawable.arthaus, R.drawable.kyrgyz_keremeti, R.drawable.free,
            R.drawable.popular
        )

        val names = arrayOf(
            "Арт хаус", "Кыргыз керемети", "Акысыз кинолор",
            "Популярдуу тасмалар"
        )

        val relativeLayout = RelativeLayout(requireContext())
        relativeLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        relativeLayout.setPadding(0, getPixel(16),0,0)
        // The banner is tagged with its index.
        relativeLayout.tag = pos
        relativeLayout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("title", names[pos])
            bundle.putInt("collectionId", pos)
            findNavController().navigate(R.id.collectionFragment, bundle)
        }

        val imageView = ImageView(requireContext())
        imageView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixel(170))

        imageView.loadImageRounded(requireContext(), images[pos])

        relativeLayout.addView(imageView)

        requireView().layout.addView(relativeLayout)
    }

    private fun initCategory(category: Category) {
        // getTextView appends the heading before getRecyclerView appends the list, so each heading
        // sits directly above its videos.
        getTextView().text = category.category_name
        val adapter = VideoAdapter(requireContext(), category.videos, category.category_name, category, true) { showVideoPage(it) }
        getRecyclerView().adapter = adapter
        // The adapter reports which category and which videos "see all" was tapped for.
        adapter.onSeeAllClick = { category, list -> showAll(category, list) }
    }

    private fun showAll(category: Category, list: List<Video>) {
        // The videos are copied into an ArrayList because putParcelableArrayList takes only an
        // ArrayList of Parcelable items.
        val temp = ArrayList<Video>()
        temp.addAll(list)

        val bundle = Bundle()
        bundle.putParcelableArrayList("list", temp)
        bundle.putString("title", category.category_name)
        bundle.putInt("categoryId", category.category_id)
        findNavController().navigate(R.id.seeAllFragment, bundle)
    }

    /**
     * Creates a horizontal list, appends it to the container and returns it for the caller to
     * fill.
     */
    private fun getRecyclerView(): RecyclerView {
        var rv = RecyclerView(requireContext())
        rv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Turning clipping off lets items scroll through the left and right padding instead of
        // being cut at its edge.
        rv.setClipToPadding(false)
        rv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rv.setPadding(getPixel(16), 0, getPixel(8), 0)
        rv.addOnItemTouchListener(TouchListener())

        val snapHelper = StartLinearSnapHelper()
        snapHelper.attachToRecyclerView(rv)

        requireView().layout.addView(rv)
        return rv
    }

    private fun getTextView(): TextView {
        val textView = TextView(requireContext())
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin = getPixel(16)
        params.setMargins(margin, margin, margin, 0)
        textView.layoutParams = params
        textView.textSize = 18f
        textView.isAllCaps = true
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow))
        requireView().layout.addView(textView)
        return textView
    }

    inner class TouchListener : RecyclerView.OnItemTouchListener {
        /**
         * Y position of the last ACTION_DOWN, used to measure how far the finger has moved
         * vertically.
         */
        private var preY = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    preY = e.y
                    // On touch down the parent is told not to intercept, so a horizontal drag
                    // stays with this list.
                    rv.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    // More than 10 pixels of vertical movement hands the gesture back to the
                    // parent so the page can scroll.
                    if (abs(e.y - preY) > 10) {
                        // vertical drag: let the parent scroll view take over
                        rv.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            // Never claims the gesture, so the RecyclerView still handles its own scrolling and
            // item clicks.
            return false
        }

        /**
         * Left empty because onInterceptTouchEvent always returns false, so these events are never
         * routed here.
         */
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

        }
    }

}
