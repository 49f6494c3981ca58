/*
 * Shows the videos of one category in a grid and loads more pages as the user scrolls down. The
 * category id comes from the fragment arguments. Each new view empties the list, resets the view
 * model's page counter and requests the first page. Every emission of the view model's video
 * LiveData is appended to the adapter and clears the loading flag that the scroll listener sets,
 * so scrolling does not ask again until a page arrives. Tapping a video opens the TV details
 * screen.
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
import kotlinx.android.synthetic.main.fragment_category_tv.*
import org.koin.android.viewmodel.ext.android.getViewModel

class CategoryTvFragment : Fragment() {

    /**
     * Created on first use, so the view model is resolved only once the fragment is attached, and
     * the same instance is reused afterwards.
     */
    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    private val list = arrayListOf<Video>()
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: VideoAdapter
    private var isLoading = false
    private var categoryId = 0

    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per fragment instance; requireArguments throws when no arguments bundle was
        // set, and a missing key yields 0.
        categoryId = requireArguments().getInt("categoryId")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_category_tv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initList()
        // initList has to run first, because the observer registered here writes into the lateinit
        // adapter field.
        initViewModel()
        loadVideos()
    }

    private fun initList() {
        // The list outlives the view, and a new view pages again from page 1.
        list.clear()
        adapter = VideoAdapter(requireContext(), list, "", null,true) {
            showVideoPage(it)
        }
        recyclerView.adapter = adapter
        layoutManager = recyclerView.layoutManager as GridLayoutManager
        recyclerView.addOnScrollListener(ScrollListener())
    }

    private fun initViewModel() {
        // Paging state lives in the view model, so it is reset before the first request of every
        // new view.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.videos.observe(viewLifecycleOwner, Observer {
            // Clearing the flag on each delivered page is what lets the scroll listener request
            // the next one.
            isLoading = false
            adapter.addList(it)
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            progressBar.visibility(it)
        })
    }

    private fun loadVideos() {
        viewModel.getVideosByCategoryId(categoryId)
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // load the next page when scrolled within 9 items of the end
                if (!isLoading) {
                    // With 6 children on screen, the first at position 20 and 35 items loaded, 6 +
                    // 20 = 26 >= 35 - 9 = 26, so the next page is requested; with 40 items loaded,
                    // 26 < 31 and it waits.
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
     * Passes the whole video as a Serializable, plus its title, to the details destination.
     */
    private fun showVideoPage(video: Video) {
        val args = Bundle()
        args.putSerializable("video", video)
        args.putString("title", video.title)

        findNavController().navigate(R.id.videoDetailsTvFragment, args)
    }
}
