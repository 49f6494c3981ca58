/*
 * Shows a grid of videos for one category, seeded from a list passed in the arguments and extended
 * page by page through LoadViewModel. The one-time setup runs only while hasInitializedRootView is
 * false: it builds the adapter and scroll listener, and sends the first request only when no
 * videos were passed. The observers are wired on every onViewCreated call. Each videos emission is
 * appended to the adapter and clears isLoading, which ScrollListener sets before asking for more,
 * so scrolling sends no new request until the last one returns.
 */
package kg.etnomedia.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.visible
import kg.etnomedia.view.BaseFragment
import kotlinx.android.synthetic.main.fragment_see_all.view.*
import org.koin.android.viewmodel.ext.android.getViewModel

class SeeAllFragment : BaseFragment() {

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: VideoAdapter
    private var categoryId: Int = 0
    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    private val list = ArrayList<Video>()

    /**
     * Guards against repeat page requests while one started by scrolling is still pending.
     */
    private var isLoading = false
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.fragment_see_all)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!hasInitializedRootView) {
            hasInitializedRootView = true

            // Bundle.getInt yields 0 when "categoryId" is absent.
            categoryId = requireArguments().getInt("categoryId")
            val videos = requireArguments().getParcelableArrayList<Video>("list")
            if (videos != null) {
                list.addAll(videos)
            }
            initList()
            // With nothing passed in, paging restarts at page 1 and the progress bar shows until
            // dataLoading reports false.
            if (list.isEmpty()) {
                viewModel.currentPage = 1
                requireView().progressBar.visible()
                loadVideos()
            } else {
                requireView().progressBar.gone()
            }
        }
        initViewModel()
    }

    private fun loadVideos() {
        viewModel.getVideosByCategoryId(categoryId)
    }

    private fun initList() {
        adapter = VideoAdapter(requireContext(), list, "", null, false) { video -> showVideoPage(video) }
        requireView().recyclerView.adapter = adapter
        // The cast needs the layout to give recyclerView a GridLayoutManager, or it throws here.
        layoutManager = requireView().recyclerView.layoutManager as GridLayoutManager
        requireView().recyclerView.addOnScrollListener(ScrollListener())
    }

    private fun initViewModel() {
        viewModel.videos.observe(viewLifecycleOwner, { list ->
            isLoading = false
            // Pages are appended, not replaced, so each result adds to the videos already shown.
            adapter.addList(list)
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, { isLoad ->
            if (isLoad) {
                requireView().progressBar.visible()
            } else {
                requireView().progressBar.gone()
            }
        })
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
            // Only downward scrolls (positive dy) can trigger loading.
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // Fires once the visible range reaches within 6 items of the end: with 30 items,
                // first visible 18 and 8 children on screen, 18 + 8 = 26 >= 24, so the next page
                // is requested.
                if (!isLoading && (visibleItemCount + pastVisibleItems)
                    >= (totalItemCount - 6)
                ) {
                    Log.e("TAG", "toLoad")
                    isLoading = true
                    viewModel.getVideosByCategoryId(categoryId)
                }
            }
        }
    }

}
