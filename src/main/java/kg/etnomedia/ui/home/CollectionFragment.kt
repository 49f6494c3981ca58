/*
 * Shows a grid of videos for one collection and loads more pages as the user scrolls down.
 * onViewCreated reads the collection id, builds the adapter over the fragment's list, resets the
 * view model's paging fields and asks for the first page. Each batch that the view model's videos
 * LiveData emits is appended to the adapter and clears isLoading. ScrollListener calls loadVideos
 * again near the end of the grid, and isLoading keeps a new request from starting until a batch
 * arrives. Tapping a video opens the details screen.
 */
package kg.etnomedia.ui.home

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.visibility
import kotlinx.android.synthetic.main.fragment_collection.*
import org.koin.android.viewmodel.ext.android.viewModel

class CollectionFragment : Fragment(R.layout.fragment_collection) {

    private val viewModel by viewModel<LoadViewModel>()
    private var collectionId: Int = 0
    private val list = arrayListOf<Video>()
    private var isLoading = false
    private lateinit var adapter: VideoAdapter
    private lateinit var layoutManager: GridLayoutManager

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisibleItems: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the fragment has no arguments; a bundle without the key
        // gives 0, which loadVideos maps to category 109.
        collectionId = requireArguments().getInt("collectionId")
        initList()
        initViewModel()
        loadVideos()
    }

    private fun initList() {
        // The list outlives the view, and a new view pages again from page 1.
        list.clear()
        // showVideoPage is the tap callback; the adapter is built here, before initViewModel
        // registers the observer that calls adapter.addList.
        adapter = VideoAdapter(requireContext(), list, "", null, false, ::showVideoPage)
        recyclerView.adapter = adapter
        // The cast needs the layout's RecyclerView to already have a GridLayoutManager, otherwise
        // it throws.
        layoutManager = recyclerView.layoutManager as GridLayoutManager
        recyclerView.addOnScrollListener(ScrollListener())
    }

    // The collection id picks the source of the next page of videos
    private fun loadVideos() {
        // Ids other than 0 to 3 match no branch, so nothing is requested.
        when (collectionId) {
            2 -> viewModel.getFreeVideos()
            1 -> viewModel.getVideosByCategoryId(76)
            0 -> viewModel.getVideosByCategoryId(109)
            3 -> viewModel.getTrendingVideos()
        }
    }

    private fun initViewModel() {
        // Paging fields are set before onViewCreated makes the first loadVideos call.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.videos.observe(
            viewLifecycleOwner,
            {
                // Only an emission clears the flag, so no further page is asked for until one
                // arrives.
                isLoading = false
                adapter.addList(it)
            })

        viewModel.dataLoading.observe(
            viewLifecycleOwner,
            { progressBar.visibility(it) })
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls are checked.
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Loads when the visible items reach within nine of the end. For example, with 30
                // items, 15 first visible and 6 on screen, 21 >= 21 starts a load.
                if (!isLoading && (visibleItemCount + pastVisibleItems) >= (totalItemCount - 9)) {
                    Log.e("TAG", "toLoad")
                    isLoading = true
                    loadVideos()
                }
            }
        }
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        findNavController().navigate(
            R.id.videoDetailsFragment, bundle
        )
    }

}
