/*
 * Lists a category's videos in a grid, fetching every page from LoadViewModel instead of starting
 * from a passed-in list. Each time the view is created, it resets currentPage to 1, requests the
 * first page and observes videos and dataLoading on the view lifecycle. Results are appended to
 * the adapter. ScrollListener asks for further pages as the user nears the end, and isLoading
 * blocks repeats until a result arrives.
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
import kotlinx.android.synthetic.main.fragment_category.view.*
import org.koin.android.viewmodel.ext.android.getViewModel

class CategoryFragment : Fragment(R.layout.fragment_category) {

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: VideoAdapter
    private var categoryId: Int = 0
    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    private val list = ArrayList<Video>()

    private var isLoading = false
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoryId = requireArguments().getInt("categoryId")
        initList()
        initViewModel()
    }

    private fun initList() {
        adapter = VideoAdapter(requireContext(), list, "", null, false) { video ->
            showVideoPage(
                video
            )
        }
        requireView().recyclerView.adapter = adapter
        // The cast needs the layout to give recyclerView a GridLayoutManager, or it throws here.
        layoutManager = requireView().recyclerView.layoutManager as GridLayoutManager
        requireView().recyclerView.addOnScrollListener(ScrollListener())
    }

    private fun initViewModel() {
        // Paging restarts from page 1 on every view creation, before the first request goes out.
        viewModel.currentPage = 1
        viewModel.getVideosByCategoryId(categoryId)
        viewModel.videos.observe(viewLifecycleOwner) { list ->
            isLoading = false
            // Clearing isLoading lets the scroll listener request the next page again.
            adapter.addList(list)
        }
        // dataLoading alone drives whether the progress bar is shown.
        viewModel.dataLoading.observe(viewLifecycleOwner) { isLoad ->
            requireView().progressBar.visibility(isLoad)
        }
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }

    // Requests the next page once the user scrolls close to the end of the list.
    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // The margin here is 9 items: with 30 items, first visible 14 and 8 on screen, 14
                // + 8 = 22 >= 21, so loading starts.
                if (!isLoading && (visibleItemCount + pastVisibleItems)
                    >= (totalItemCount - 9)
                ) {
                    Log.e("TAG", "toLoad")
                    // Set before the request so later scroll events are ignored until the videos
                    // observer clears it.
                    isLoading = true
                    viewModel.getVideosByCategoryId(categoryId)
                }
            }
        }
    }
}
