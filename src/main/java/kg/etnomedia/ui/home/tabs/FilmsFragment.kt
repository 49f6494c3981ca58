/*
 * Shows a grid of videos that grows page by page as the user scrolls, and opens a details screen
 * for a tapped video. On view creation the list is wired to an adapter and a scroll listener, then
 * the view model is reset to page 1 and asked for the first page. Each emission from the view
 * model's videos is appended to the adapter and clears the loading flag. The scroll listener sets
 * that flag before asking for another page, so only one request is outstanding at a time.
 */
package kg.etnomedia.ui.home.tabs

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.visibility
import kotlinx.android.synthetic.main.fragment_films.view.*
import org.koin.android.viewmodel.ext.android.getViewModel

class FilmsFragment : Fragment(R.layout.fragment_films) {
    private lateinit var adapter: VideoAdapter
    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    /**
     * Handed to the adapter at construction as its backing list.
     */
    private val list = ArrayList<Video>()

    private lateinit var layoutManager: GridLayoutManager
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0

    private var isLoading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
        initViewModel()
    }

    private fun initList() {
        adapter = VideoAdapter(requireContext(), list, "", null, false) {
            showVideoPage(it)
        }

        requireView().recyclerView.adapter = adapter
        // The cast relies on the layout file giving this RecyclerView a GridLayoutManager; the
        // scroll listener reads its counts.
        layoutManager = requireView().recyclerView.layoutManager as GridLayoutManager

        requireView().recyclerView.addOnScrollListener(ScrollListener())
    }

    private fun initViewModel() {
        // Reset to page 1 each time the view is created, before the first request is made.
        viewModel.currentPage = 1

        viewModel.getVideos()
        // Every batch that arrives is appended, and isLoading is cleared so the scroll listener
        // may request the next page.
        viewModel.videos.observe(viewLifecycleOwner, {
            isLoading = false
            adapter.addList(it)
        })

        viewModel.dataLoading.observe(viewLifecycleOwner, {
            requireView().progressBar.visibility(it)
        })
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Upward and horizontal scrolls never trigger loading.
            if (dy > 0) {
                // Example: 6 children on screen, first visible position 20 and 30 items in all
                // give 26 ≥ 21, so a page is requested.
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Request the next page once the user scrolls close to the end of the list
                if (!isLoading && (visibleItemCount + pastVisibleItems) >= (totalItemCount - 9)) {
                    Log.e("TAG", "toLoad")
                    isLoading = true
                    viewModel.getVideos()
                }
            }
        }
    }

    private fun showVideoPage(it: Video) {
        val bundle = Bundle()
        // The details screen receives the whole Video as a Serializable, plus its title.
        bundle.putSerializable("video", it)
        bundle.putString("title", it.title)
        findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }
}
