/*
 * Shows a paged grid of the videos linked to one cast member, who arrives as the "cast" argument.
 * The fragment resets the view model's paging state, asks for the first page, and appends each
 * page the videos observer delivers to the adapter. A scroll listener requests the next page as
 * the user nears the end, and isLoading blocks repeat requests until a page arrives. Tapping a
 * video opens the TV or phone details screen.
 */
package kg.etnomedia.ui.video

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Cast
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.isTv
import kg.etnomedia.utils.visibility
import org.koin.android.viewmodel.ext.android.viewModel

class CastFragment : Fragment(R.layout.fragment_cast) {

    private lateinit var cast: Cast
    private lateinit var adapter: VideoAdapter

    /**
     * Scroll measurements refreshed on each downward scroll; isLoading stays true from a request
     * until the next videos update.
     */
    private var pastVisibleItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var isLoading = false

    private val viewModel: LoadViewModel by viewModel()
    private lateinit var layoutManager: GridLayoutManager

    private val list = arrayListOf<Video>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment has no arguments, and the cast throws if "cast"
        // is absent or not a Cast.
        cast = requireArguments().getSerializable("cast") as Cast

        // initList must come first because the videos observer uses the lateinit adapter.
        initList()
        initViewModel()
    }

    private fun initList() {
        // The list outlives the view, and a new view pages again from page 1.
        list.clear()
        adapter = VideoAdapter(requireContext(), list, "", null, false)  { showVideoPage(it) }
        // The cast relies on the layout file giving this RecyclerView a GridLayoutManager.
        layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager
        layoutManager.spanCount = if (isTv(requireContext())) 6 else 3
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(ScrollListener())
    }

    private fun initViewModel() {
        // Paging state lives in the view model, so it is reset here before the first request.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.getVideosByCastId(cast.cast_id)

        viewModel.videos.observe(viewLifecycleOwner, {
            isLoading = false
            adapter.addList(it)
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility(it)
        })
    }

    private fun showVideoPage(video: Video) {
        val bundle = bundleOf(
            "video" to video,
            "title" to video.title
        )
        if (isTv(requireContext())) findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
        else findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Upward scrolls (negative dy) and passes with dy 0 never start a load.
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                if (!isLoading) {
                    // Loads once nine or fewer items lie beyond the visible ones: with 30 items,
                    // 12 children shown and the first visible at 10, 22 >= 21, so a request
                    // starts.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 9) {
                        Log.e("TAG", "toLoad")
                        isLoading = true
                        viewModel.getVideosByCastId(cast.cast_id)
                    }
                }
            }
        }
    }

}
