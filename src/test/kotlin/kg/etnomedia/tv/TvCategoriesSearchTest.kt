/*
 * One TV test walks from the categories list into the "Сериалы" grid, loads its second page by
 * scrolling, and then runs three searches. The same result list and no-result text are reused for
 * each query because they belong to the one SearchTvFragment. Grids use six columns and pages of
 * fifteen, as the counts 15 then 20 show.
 */
package kg.etnomedia.tv

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.textfield.TextInputEditText
import kg.etnomedia.Backend
import kg.etnomedia.R
import kg.etnomedia.shown
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** TV categories → a category's paged grid; TV search with results and with none. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvCategoriesSearchTest {

    @Test
    fun categoryPagesOnScrollAndSearchShowsHitsOrNoResult() {
        val backend = Backend.fresh()
        val activity = launchTv()
        activity.pick(R.id.navigation_categories)
        activity.waitFor<CategoriesTvFragment>()
        val list = activity.rv(R.id.recyclerView)
        // The categories come from the backend, so the list is empty until they arrive.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        val serials = (0 until list.adapter!!.itemCount)
            .first { list.item(it).findViewById<TextView>(R.id.textView).text == "Сериалы" }
        list.item(serials).performClick()

        activity.waitFor<CategoryTvFragment>()
        val grid = activity.rv(R.id.recyclerView)
        waitUntil { grid.adapter!!.itemCount == 15 }
        assertEquals(6, (grid.layoutManager as GridLayoutManager).spanCount)
        // A 300 px viewport makes a 200 px scroll reach the end of the first page, which requests
        // page 2.
        grid.laidOut(300).scrollBy(0, 200) // near the end: the next page
        // Page 2 adds five more: 15 + 5 = 20.
        waitUntil { grid.adapter!!.itemCount == 20 }
        assertTrue(backend.log.any { it.startsWith("GET /api/videos/list/?categories=99&paginate=1&page=2") })

        activity.onBackPressed()
        activity.waitFor<CategoriesTvFragment>()
        activity.pick(R.id.searchTvFragment)
        activity.waitFor<SearchTvFragment>()
        val edit = activity.view(R.id.editSearch) as TextInputEditText
        val results = activity.rv(R.id.recyclerView)
        val noResult = activity.view(R.id.textNoResult)
        edit.setText("saga")
        // Stands for the keyboard's search key; only setting the text starts no search.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { results.visibility == View.VISIBLE && results.adapter!!.itemCount == 15 }
        assertEquals(View.GONE, noResult.visibility)
        assertEquals(6, (results.layoutManager as GridLayoutManager).spanCount)
        assertTrue(results.item(0).findViewById<TextView>(R.id.textTitle).text.contains("Saga"))

        // Exactly 15 hits: the empty page 2 leaves them showing.
        edit.setText("б")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { results.visibility == View.VISIBLE && results.adapter!!.itemCount == 15 }
        results.laidOut(300).scrollBy(0, 2000)
        // ViewModelProvider on the shown fragment returns the screen's own LoadViewModel; hasNext
        // turns false once page 2 comes back empty.
        waitUntil { !ViewModelProvider(activity.shown!!).get(LoadViewModel::class.java).hasNext }
        assertEquals(View.VISIBLE, results.visibility)
        assertEquals(View.GONE, noResult.visibility)
        // The empty page adds nothing and does not swap the list for the no-result text.
        assertEquals(15, results.adapter!!.itemCount)

        edit.setText("titanic")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { noResult.visibility == View.VISIBLE }
        assertEquals(View.GONE, results.visibility)
        // The query is sent as related_query.
        assertTrue(backend.log.any { it.contains("related_query=titanic") })
    }
}
