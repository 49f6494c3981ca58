/*
 * Builds the TV home screen from the home page data stored in Prefs. It shows a fixed exclusive
 * row of featured videos, one titled horizontal row per category added in code to the layout
 * container, and four collection images. When Prefs holds no data, neither the exclusive row nor
 * any category row is filled. Choices navigate with Bundles: a video opens video details, a
 * collection image opens the collection screen with its index, and a category's see-all opens the
 * category screen.
 */
package kg.etnomedia.tv

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Category
import kg.etnomedia.models.HomePageData
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.getPixel

class MainTvFragment : Fragment(R.layout.fragment_main_tv) {

    /**
     * Read each time the view is built, so the page LoadFragment caches on the first start shows.
     */
    private val homePageData: HomePageData? get() = Prefs.instance.getHomePageData()
    /**
     * Indexed by collection position 0 to 3, matching the four image listeners. The same index is
     * sent as collectionId, so this order must match setListeners.
     */
    val titles = arrayOf(
        "Арт хаус",
        "Кыргыз керемети",
        "Акысыз кинолор",
        "Популярдуу тасмалар"
    )

    /**
     * Rows are rebuilt on every onViewCreated into the freshly inflated layout, using whatever
     * Prefs holds at that moment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initExclusiveList()
        initCategories()
        setListeners()
    }

    private fun setListeners() {
        requireView().findViewById<ImageView>(R.id.imageArthaus).setOnClickListener { showCollection(0) }
        requireView().findViewById<ImageView>(R.id.imageKyrgyzKeremeti).setOnClickListener { showCollection(1) }
        requireView().findViewById<ImageView>(R.id.imageFree).setOnClickListener { showCollection(2) }
        requireView().findViewById<ImageView>(R.id.imagePopular).setOnClickListener { showCollection(3) }
    }

    private fun showCollection(pos: Int) {
        val bundle = Bundle()
        bundle.putString("title", titles[pos])
        bundle.putInt("collectionId", pos)
        findNavController().navigate(R.id.collectionTvFragment, bundle)
    }

    private fun initExclusiveList() {
        // Copies the getter's result into a local, so Prefs is read once and the null check holds
        // for the rest of the method.
        val homePageData = homePageData ?: return
        val adapter = VideoAdapter(
            requireContext(),
            homePageData.featured,
            getString(R.string.exclusive),
            null,
            true
        ) { showVideoPage(it) }
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewExclusive)
        recyclerView.adapter = adapter
    }

    private fun initCategories() {
        val homePageData = homePageData ?: return
        // A null videos_by_category gives no rows. Each row is appended after the last one, so the
        // list order becomes the on-screen order.
        homePageData.videos_by_category?.forEach { initCategory(it) }
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        // The whole video goes in as a Serializable, and its title is also passed separately as
        // "title".
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
    }

    private fun initCategory(category: Category) {
        // The heading must be created before getRecyclerView, because both append to the same
        // LinearLayout; that order puts each heading above its row.
        val textView = getTextView()
        textView.text = category.category_name

        //Recycler view
        val recyclerView = getRecyclerView()
        val adapter = VideoAdapter(
            requireContext(),
            category.videos,
            category.category_name,
            category,
            true
        ) { showVideoPage(it) }
        recyclerView.adapter = adapter
        // Only category rows get a see-all handler; the exclusive row's adapter is given null
        // instead of a category.
        adapter.onSeeAllClick = { category, videos -> showAll(category, videos) }
    }

    private fun getRecyclerView(): RecyclerView {
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutParams =
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // With clipToPadding off, items scroll through the getPixel(16) start and getPixel(8) end
        // padding instead of being cut at its edge.
        recyclerView.clipToPadding = false
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.setPadding(getPixel(16), 0, getPixel(8), 0)
        requireView().findViewById<LinearLayout>(R.id.layout).addView(recyclerView)
        return recyclerView
    }

    private fun getTextView(): TextView {
        val textView = TextView(requireContext())
        val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        val px = getPixel(16)
        params.setMargins(px, px, px, 0)
        textView.layoutParams = params

        textView.textSize = 18f
        textView.isAllCaps = true
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow))
        requireView().findViewById<LinearLayout>(R.id.layout).addView(textView)
        return textView
    }

    private fun showAll(category: Category, videos: List<Video>) {
        val bundle = Bundle()
        // The category name becomes the next screen's title, and category_id is sent as
        // categoryId.
        bundle.putString("title", category.category_name)
        bundle.putInt("categoryId", category.category_id)
        findNavController().navigate(R.id.categoryTvFragment, bundle)
    }

}
