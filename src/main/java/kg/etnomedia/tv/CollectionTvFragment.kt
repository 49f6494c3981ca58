/*
 * Shows one of a fixed set of video collections in a grid and loads more pages as the user scrolls
 * down. The collection index from the arguments decides which view model request loadVideos makes,
 * and the same request is repeated for every later page. Each new view empties the list, resets
 * the view model's page counter and asks for the first page. Each emission of the video LiveData
 * is appended to the adapter and clears the loading flag that the scroll listener sets. Tapping a
 * video opens the TV details screen.
 */
package kg.etnomedia.tv

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.visibility
import kotlinx.android.synthetic.main.fragment_collection_tv.*
import org.koin.android.viewmodel.ext.android.getViewModel

class CollectionTvFragment : Fragment() {

    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    private val list = arrayListOf<Video>()
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: VideoAdapter
    private var isLoading = false
    private var collectionId = 0

    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_collection_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read on every view creation and defaults to 0 when the key is absent, so a missing
        // argument shows the first collection.
        collectionId = requireArguments().getInt("collectionId", 0)
        // initList has to run before initViewModel, because the video observer writes into the
        // lateinit adapter field.
        initList()
        initViewModel()
        loadVideos()
    }

    private fun initList() {
        // The list outlives the view, and a new view pages again from page 1.
        list.clear()
        adapter = VideoAdapter(requireContext(), list, "", null,false) {
            showVideoPage(it)
        }
        recyclerView.adapter = adapter
        layoutManager = recyclerView.layoutManager as GridLayoutManager
        recyclerView.addOnScrollListener(ScrollListener())
    }

    // each collection id maps to a fixed category or a special video feed
    private fun loadVideos() {
        // An index outside 0 to 3 matches no branch, so no request is made and the grid stays
        // empty.
        when (collectionId) {
            0 -> viewModel.getVideosByCategoryId(109)
            1 -> viewModel.getVideosByCategoryId(76)
            2 -> viewModel.getFreeVideos()
            3 -> viewModel.getTrendingVideos()
        }
    }

    private fun initViewModel() {
        // Paging state lives in the view model, so it is reset here before the first request of
        // each new view.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.videos.observe(viewLifecycleOwner, Observer {
            // Clearing the flag when a page arrives lets the scroll listener ask for the next one.
            isLoading = false
            adapter.addList(it)
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            progressBar.visibility(it)
        })
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // load the next page when scrolled within 9 items of the end
                if (!isLoading) {
                    // For example, 8 children on screen starting at position 12 with 30 items
                    // loaded gives 20 >= 21, which is false, so nothing loads; once the first
                    // visible position reaches 14, 22 >= 21 and a request goes out.
                    if (visibleItemCount + (pastVisibleItems) >= totalItemCount - 9) {
                        Log.e("TAG", "toLoad")
                        isLoading = true
                        loadVideos()
                    }
                }
            }
        }
    }

    /**
     * The video travels as a Serializable under "video", with its title alongside, to the TV
     * details destination.
     */
    private fun showVideoPage(video: Video) {
        val args = Bundle()
        args.putSerializable("video", video)
        args.putString("title", video.title)

        findNavController().navigate(R.id.videoDetailsTvFragment, args)
    }

}
