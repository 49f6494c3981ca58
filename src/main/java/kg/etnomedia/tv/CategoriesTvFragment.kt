/*
 * Shows the video categories on TV as a vertical list, and choosing one opens that category's page
 * with its name and id. onViewCreated asks LoadViewModel to fetch categories and observes
 * viewModel.categories. Each emission is copied into a local list before the adapter is rebuilt.
 * One RecyclerView serves both that list and a three-column video grid, so each setup swaps its
 * layout manager, adapter and scroll listener.
 */
package kg.etnomedia.tv

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kg.etnomedia.R
import kg.etnomedia.models.Category
import kg.etnomedia.models.Video
import kg.etnomedia.ui.categories.CategoriesAdapter
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.visible

import org.koin.android.viewmodel.ext.android.getViewModel

class CategoriesTvFragment : Fragment(R.layout.fragment_categories_tv) {
    /**
     * Resolved through Koin on first access, which is the first loadCategories call.
     */
    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    private val categories = arrayListOf<Category>()
    private val searchResultList = arrayListOf<Video>()
    private lateinit var adapter: VideoAdapter
    /**
     * Scroll snapshot of visible child count, adapter item count and first visible position,
     * refreshed on each downward scroll.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0
    /**
     * Set when the scroll listener triggers a load; while true, no further load starts.
     */
    private var isLoading: Boolean = false
    /**
     * Query handed to viewModel.search on load-ahead; while null, scrolling triggers nothing.
     */
    private var currentQuery: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadCategories()
    }

    private fun loadCategories() {
        // The observer is tied to viewLifecycleOwner, so it stops delivering once the view is
        // destroyed.
        viewModel.getCategories()
        viewModel.categories.observe(viewLifecycleOwner, {
            // Clearing first keeps repeated emissions from stacking duplicates in the list the
            // adapter reads.
            categories.clear()
            categories.addAll(it)
            initCategories()
        })
    }

    private fun initList() {
        adapter = VideoAdapter(
            requireContext(),
            searchResultList,
            "",
            null,
            false
        ) { showVideoPage(it) }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // layoutManager must be assigned before the scroll listener is added, because onScrolled
        // reads it.
        layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)
    }

    private lateinit var layoutManager: GridLayoutManager
    private fun initCategories() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visible()
        val adapter = CategoriesAdapter(categories) { showAll(it) }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The category list does not page, so the grid's scroll listener is detached when the list
        // takes over.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).removeOnScrollListener(scrollListener)
    }

    private fun showAll(category: Category) {
        // category_name and category_id travel under the keys title and categoryId.
        val bundle = bundleOf(
            "title" to category.category_name,
            "categoryId" to category.category_id
        )
        findNavController().navigate(R.id.categoryTvFragment, bundle)
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        // putSerializable needs Video to implement Serializable; the title is also stored
        // separately.
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
    }

    private val scrollListener: ScrollListener = ScrollListener()

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can reach the end, so other moves are ignored.
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                if (!isLoading) {
                    // Loads ahead once the last visible item is within six of the end: 3 visible
                    // from position 21 with 30 items total gives 21 + 3 = 24 >= 30 - 6, so a load
                    // starts.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 6) {
                        Log.e("TAG", "toLoad")
                        isLoading = true
                        currentQuery?.let {
                            viewModel.search(it)
                        }
                    }

                }
            }
        }
    }
}
