/*
 * Shows the user's favorite videos as a paged grid, with 6 columns on TV and 3 otherwise, in the
 * purchases layout. Its text view stays hidden until the list turns out empty. The view model's
 * paging is reset to page 1 and the first page is requested. Each emitted page is appended to the
 * adapter, and a scroll listener asks for the next page near the end of the list. The isLoading
 * flag is set when a page is requested and cleared by the videos observer, so only one request
 * runs at a time. initList must run before initViewModel because the videos observer uses the
 * adapter. Tapping a video opens the TV or phone details screen.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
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

class FavoritesFragment : Fragment(R.layout.fragment_purchases) {

    private val viewModel: LoadViewModel by viewModel()
    private val list: ArrayList<Video> = ArrayList()
    private lateinit var adapter: VideoAdapter
    /**
     * True from a scroll-triggered request until the next videos emission. No further pages are
     * requested while it is set.
     */
    private var isLoading = false
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Scratch values filled in by the scroll listener on each downward scroll.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        initList()
        initViewModel()
    }

    private fun initView(){
        requireView().findViewById<TextView>(R.id.textView).gone()
    }
    private fun initViewModel(){
        // Paging state is reset before the first request, so a recreated view starts again from
        // page 1.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.getMyFavorites()


        viewModel.videos.observe(viewLifecycleOwner, {
            isLoading = false
            adapter.addList(it)
            // The message is shown only if the adapter is still empty after appending, for example
            // when the first page has no items.
            if (adapter.itemCount == 0) requireView().findViewById<TextView>(R.id.textView).visible()
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility(it) })
    }

    private fun initList() {
        // The list outlives the view, and a new view pages again from page 1.
        list.clear()
        adapter = VideoAdapter(requireContext(), list, "", null, false) {
            showVideoPage(it)
        }
        // The cast requires the layout's RecyclerView to already use a GridLayoutManager.
        layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager

        layoutManager.spanCount = if (isTv(requireContext())) 6 else 3

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(ScrollListener())

    }
    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        // The whole Video goes into the bundle as a Serializable, and the title is also passed
        // separately.
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        if (isTv(requireContext())) {
            findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
        } else findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can trigger loading.
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                // With 12 visible children, a first visible position of 20 and a total of 40, the
                // sum is 32, which is at least 40 − 9 = 31, so the next page is requested.
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // Request more items once the user scrolls close to the end of the list
                if (!isLoading && visibleItemCount + pastVisibleItems >= totalItemCount - 9) {
                    Log.e("TAG", "toLoad")
                    isLoading = true
                    viewModel.getMyFavorites()
                }
            }
        }
    }

}
