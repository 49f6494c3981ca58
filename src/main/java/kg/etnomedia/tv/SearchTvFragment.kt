/*
 * Runs a TV search screen. Submitting a query from the keyboard resets paging on the shared
 * LoadViewModel and starts a search; each emission of its videos LiveData is handed to a grid
 * adapter. A scroll listener asks for the next page with the same query as the user nears the end,
 * and dataLoading shows or hides a progress bar. The adapter is only created by search(), so the
 * videos observer relies on a search having run first.
 */
package kg.etnomedia.tv

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import kg.etnomedia.R
import kg.etnomedia.models.Category
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.hideKeyboard
import kg.etnomedia.utils.visible
import kg.etnomedia.view.BaseFragment
import org.koin.android.viewmodel.ext.android.viewModel

class SearchTvFragment : BaseFragment() {
    /**
     * Resolved through Koin; search() sets its paging fields currentPage and hasNext before
     * calling search.
     */
    private val viewModel: LoadViewModel by viewModel()

    private val categories = ArrayList<Category>()
    /**
     * Backing list given to each new VideoAdapter; cleared at the start of every submitted search.
     */
    private val searchResultList = ArrayList<Video>()

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: VideoAdapter

    /**
     * Last submitted trimmed query, reused by the scroll listener for later pages; while null,
     * scrolling requests nothing.
     */
    private var currentQuery: String? = null
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0
    /**
     * Set by the scroll listener when it requests a page and cleared on the next videos emission,
     * so a burst of scroll events sends only one request.
     */
    private var isLoading = false

    private val scrollListener = ScrollListener()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.fragment_search_tv)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The persistent root view survives view recreation, so listeners are wired once, while
        // observers are re-registered because viewLifecycleOwner is new each time.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            initView()
        }
        initViewModel()
    }

    private fun initViewModel() {
        viewModel.videos.observe(viewLifecycleOwner, Observer { list ->
            isLoading = false
            // Any empty emission, including one for a later page, shows the no-result text and
            // hides the grid.
            if (list.isEmpty()) {
                requireView().findViewById<TextView>(R.id.textNoResult).visible()
                requireView().findViewById<RecyclerView>(R.id.recyclerView).gone()
            } else {
                requireView().findViewById<TextView>(R.id.textNoResult).gone()
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visible()
                adapter.addList(list)
                adapter.requestFocus(0)
            }
        })
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visible()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).gone()
            }
        })
    }

    private fun initList() {
        // A fresh adapter over the cleared list; a click on an item opens its detail page.
        adapter = VideoAdapter(requireContext(), searchResultList, "", null, false) { video ->
            showVideoPage(video)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The cast requires the layout's RecyclerView to use a GridLayoutManager, otherwise it
        // throws ClassCastException.
        layoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)
    }
    private fun initView() {
        requireView().findViewById<TextView>(R.id.textNoResult).gone()
        requireView().findViewById<TextInputEditText>(R.id.editSearch).setOnEditorActionListener({ _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                return@setOnEditorActionListener true
            }
            false
        })
        requireView().findViewById<TextInputEditText>(R.id.editSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val value = s?.toString() ?: ""
                // Clearing the field hides both the grid and the no-result text.
                if (value.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.textNoResult).gone()
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).gone()
                }
            }
        })
    }

    private fun search() {
        val value = requireView().findViewById<TextInputEditText>(R.id.editSearch).text.toString().trim()
        // Blank or whitespace-only input is ignored, so the previous results stay.
        if (value.isEmpty()) return
        searchResultList.clear()
        initList()
        currentQuery = value
        requireView().findViewById<TextInputEditText>(R.id.editSearch).clearFocus()
        requireView().findViewById<TextInputEditText>(R.id.editSearch).hideKeyboard()
        // Paging restarts at page 1 with hasNext set before the request, so the new query is not
        // treated as a continuation of the old one.
        viewModel.currentPage = 1
        viewModel.hasNext = true
        viewModel.search(value)
        // Both views stay hidden until the videos observer chooses which to show.
        requireView().findViewById<TextView>(R.id.textNoResult).gone()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).gone()
    }

    private fun showVideoPage(item: Video) {
        val bundle = Bundle()
        // The detail destination receives the whole video under "video" and its title separately.
        bundle.putSerializable("video", item)
        bundle.putString("title", item.title)
        findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
    }


    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can trigger loading.
            if (dy > 0) {
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Check if the user has scrolled near the bottom of the list
                if (!isLoading && visibleItemCount + pastVisibleItems >= totalItemCount - 6) {
                    // 6 items before the end of the list, load more items
                    Log.e("TAG", "toLoad")
                    // Example: 8 visible children starting at position 12 with 26 items gives 8 +
                    // 12 = 20, which is at least 26 - 6, so the next page is requested.
                    isLoading = true
                    currentQuery?.let { viewModel.search(it)  }
                }
            }
        }
    }
}
