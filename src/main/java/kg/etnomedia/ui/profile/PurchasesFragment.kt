/*
 * Lists the user's purchased videos in a grid and loads them page by page through the shared
 * LoadViewModel. On view creation it hides the empty label and builds the adapter and grid. It
 * then resets the view model's paging to page 1 and asks for the first page. Each emission of
 * videos is passed to adapter.addList and clears isLoading, and a scroll listener asks for the
 * next page when the user nears the end, with isLoading keeping one request in flight at a time.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.isTv
import kg.etnomedia.utils.visible
import kg.etnomedia.utils.visibility
import org.koin.android.viewmodel.ext.android.viewModel

class PurchasesFragment : Fragment(R.layout.fragment_purchases) {

    private val viewModel: LoadViewModel by viewModel()
    /**
     * Set by the scroll listener when it requests a page and cleared when videos emits, so
     * scrolling does not fire duplicate requests.
     */
    private var isLoading = false
    private val list: ArrayList<Video> = ArrayList()
    private lateinit var adapter: VideoAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initList()
        initViewModel()
    }

    private fun initView() {
        requireView().findViewById<TextView>(R.id.textView).gone()
    }

    private fun initViewModel() {
        // Paging state lives in the view model, which can outlive this view, so it is reset before
        // the first request.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.getMyPurchases()
        viewModel.videos.observe(viewLifecycleOwner, Observer {
            isLoading = false
            adapter.addList(it)
            // The empty label shows only when the adapter still holds no items after an emission.
            if (adapter.itemCount == 0) {
                requireView().findViewById<TextView>(R.id.textView).visible()
            }
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility(it)
        })
    }

    private fun initList() {
        // The list outlives the view, and a new view pages again from page 1.
        list.clear()
        adapter = VideoAdapter(requireContext(), list, "", null, false) {
            showVideoPage(it)
        }
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.spanCount = if (isTv(requireContext())) {
            6
        } else {
            3
        }
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(ScrollListener())
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        if (isTv(requireContext())) {
            findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
        } else {
            findNavController().navigate(R.id.videoDetailsFragment, bundle)
        }
    }

    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0
    private lateinit var layoutManager: GridLayoutManager

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can reach the end, so scrolls with no downward movement are
            // ignored.
            if(dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // Request the next page once the user scrolls within 9 items of the end
                if (!isLoading) {
                    // For example, 6 children visible, the first visible at position 15 and 30
                    // items loaded give 21 >= 21, so the next page is requested.
                    if (visibleItemCount+pastVisibleItems >= totalItemCount - 9) {
                        Log.e("TAG", "toLoad")
                        isLoading = true
                        viewModel.getMyPurchases()
                    }
                }
            }
        }
    }
}
