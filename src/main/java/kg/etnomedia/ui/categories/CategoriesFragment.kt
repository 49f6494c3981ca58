/*
 * Lets the user browse categories or search videos in one RecyclerView, swapping its adapter and
 * layout manager between a vertical category list and a three-column grid of results. Categories
 * are loaded once, when the persistent root view is first set up, and the videos and dataLoading
 * LiveData of LoadViewModel drive what is shown. Each search resets paging and builds a fresh grid
 * adapter. The scroll listener then requests further pages of the same query, and an emptied
 * search field brings the category list back.
 */
package kg.etnomedia.ui.categories

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Category
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.hideKeyboard
import kg.etnomedia.utils.visible
import kg.etnomedia.view.BaseFragment
import kotlinx.android.synthetic.main.fragment_categories.*
import org.koin.android.viewmodel.ext.android.viewModel

class CategoriesFragment : BaseFragment() {

    private lateinit var adapter: VideoAdapter
    private lateinit var layoutManager: GridLayoutManager
    private val viewModel: LoadViewModel by viewModel()
    private val categories = ArrayList<Category>()
    private val searchResultList = ArrayList<Video>()

    private val scrollListener = ScrollListener()
    /**
     * Set when the scroll listener requests a page and cleared on each videos update, so scrolling
     * asks for no further page until results arrive.
     */
    private var isLoading: Boolean = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisibleItems: Int = 0
    /**
     * The last submitted keyword, already trimmed. It stays null until the first search, and
     * paging only runs when it is set.
     */
    private var currentQuery: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return getPersistentView(
            inflater,
            container,
            savedInstanceState,
            R.layout.fragment_categories
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getPersistentView can return a root view that was already set up, so the views and the
        // category load are set up only the first time. The observers in initViewModel are
        // registered on every call.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            initView()
            loadCategories()
        }

        initViewModel()


    }

    private fun loadCategories() {
        viewModel.getCategories()

        // Each emission replaces the cached categories and switches the list back to showing them.
        viewModel.categories.observe(viewLifecycleOwner, {
            categories.clear()
            categories.addAll(it)
            initCategories()
        })
    }

    private fun initViewModel() {

        viewModel.apply {

            videos.observe(
                viewLifecycleOwner,
                {
                    isLoading = false
                    if (it.isEmpty()) {
                        textNoResult.visible()
                        recyclerView.gone()
                    } else {
                        textNoResult.gone()
                        recyclerView.visible()
                        // Relies on initList having run first: adapter is lateinit and is only
                        // assigned when a search starts.
                        adapter.addList(it)
                    }
                }
            )

            dataLoading.observe(viewLifecycleOwner, {
                if (it)
                    progressBar.visible()
                else
                    progressBar.gone()
            })
        }
    }

    private fun initList() {
        // A new adapter over the just-cleared searchResultList on each search, shown in a
        // three-column grid with paging on scroll.
        adapter = VideoAdapter(requireContext(), searchResultList, "", null, false) {
            showVideoPage(it)
        }

        recyclerView.adapter = adapter
        layoutManager = GridLayoutManager(requireContext(), 3)
        recyclerView.layoutManager = layoutManager
        recyclerView.addOnScrollListener(scrollListener)

    }

    private fun initView() {
        textNoResult.gone()

        editSearch.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                return@setOnEditorActionListener true
            }
            false
        }

        editSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only an emptied field restores the category list. A non-empty edit does nothing
                // until the search action fires.
                val query = s?.toString() ?: ""
                if (query.isEmpty()) {
                    initCategories()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun search() {
        val keyword = editSearch.text.toString().trim()
        // Blank or whitespace-only input is ignored, leaving the current list as it is.
        if (keyword.isEmpty())
            return

        searchResultList.clear()
        initList()
        currentQuery = keyword
        editSearch.clearFocus()
        editSearch.hideKeyboard()
        // Reset before the request so that a new keyword starts from the first page.
        viewModel.currentPage = 1
        viewModel.hasNext = true

        viewModel.search(query = keyword)

        // Both views stay hidden until the videos observer decides which one to show.
        textNoResult.gone()
        recyclerView.gone()
    }

    private fun initCategories() {
        textNoResult.gone()
        recyclerView.visible()

        val adapter = CategoriesAdapter(categories) {
            showAll(it)
        }
        // A linear layout over the shared categories list replaces any search grid. Removing the
        // scroll listener stops page requests while categories are shown.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.removeOnScrollListener(scrollListener)
    }

    private fun showAll(category: Category) {
        val bundle = Bundle()
        // The destination receives the category name under title and its id under categoryId.
        bundle.putString("title", category.category_name)
        bundle.putInt("categoryId", category.category_id)
        findNavController().navigate(R.id.seeAllFragment, bundle)
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls can trigger a page load.
            if (dy > 0) {

                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount

                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading) {

                    // load the next page shortly before the end of the list
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 6) {

                        Log.e("TAG", "toLoad")
                        isLoading = true

                        // Copied to a local so the null check allows the smart cast for the call.
                        val query = currentQuery
                        if (query != null)
                            viewModel.search(query)
                    }
                }

            }

        }
    }
}
