/*
 * Walks the categories screen: the list of seven categories, a category's see-all page, and
 * search. Search reuses the same RecyclerView, swapping in a three-column VideoAdapter grid that
 * pages 15 titles at a time, and the backend log shows which pages were requested. A query with 18
 * hits asks for two pages and then no more. A query with exactly 15 asks for a page 2 that comes
 * back empty and keeps its results showing, and a query with no hits hides the list behind the
 * no-result text. Clearing the search field brings back the categories adapter.
 */
package kg.etnomedia.categories

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.Backend
import kg.etnomedia.R
import kg.etnomedia.item
import kg.etnomedia.launchHome
import kg.etnomedia.shown
import kg.etnomedia.ui.categories.CategoriesAdapter
import kg.etnomedia.ui.categories.CategoriesFragment
import kg.etnomedia.ui.home.SeeAllFragment
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.video.categories
import kg.etnomedia.video.search
import kg.etnomedia.video.text
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoriesTest {

    @Test
    fun categoriesSeeAllAndSearchWithTwoPagesAndWithNone() {
        // A fresh backend starts with an empty log, so the request counts below hold.
        val backend = Backend.fresh()
        val activity = launchHome()
        activity.categories()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val noResult = activity.findViewById<TextView>(R.id.textNoResult)
        val names = (0 until list.adapter!!.itemCount).map { list.item(it).text(R.id.textView) }
        assertEquals(listOf("Арт хаус", "Балапан", "Драма", "Комедия", "Кыргыз керемети", "Сериалы", "Шоу"), names)

        // Row 2, "Драма", is category 102.
        list.item(2).performClick()
        waitUntil { activity.shown is SeeAllFragment && backend.log.any { it.contains("categories=102") } }
        assertEquals("Драма", activity.supportActionBar!!.title)
        activity.onBackPressed()
        waitUntil { activity.shown is CategoriesFragment }
        activity.search("saga")
        // A full first page of "saga" results.
        waitUntil { (list.adapter as? VideoAdapter)?.itemCount == 15 }
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
        // Scrolling to the end loads page 2 (the last: 3 titles); further scrolls ask for nothing more.
        list.scrollBy(0, 5000)
        waitUntil { list.adapter!!.itemCount == 18 }
        val searches = backend.log.filter { it.contains("related_query=saga") }
        assertEquals(listOf("page=1", "page=2"), searches.map { Regex("page=\\d").find(it)!!.value })
        // Leaves the end and returns to it after the last page; the saga count checked later stays
        // at two.
        list.scrollBy(0, -5000)
        list.scrollBy(0, 5000)
        assertTrue(list.computeVerticalScrollOffset() > 0)

        // Exactly 15 hits: the empty page 2 leaves them showing, and paging stops there.
        activity.search("б")
        waitUntil { list.visibility == View.VISIBLE && list.adapter!!.itemCount == 15 }
        list.scrollBy(0, 5000)
        // hasNext turns false once the empty page 2 has come back.
        waitUntil { !ViewModelProvider(activity.shown!!).get(LoadViewModel::class.java).hasNext }
        list.scrollBy(0, -5000)
        list.scrollBy(0, 5000)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, noResult.visibility)
        assertEquals(15, list.adapter!!.itemCount)
        // The trailing & matches only the query "б" itself, not longer queries that start with it.
        assertEquals(2, backend.log.count { it.contains("related_query=б&") })

        activity.search("titanic")
        waitUntil { noResult.visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
        assertEquals(2, backend.log.count { it.contains("related_query=saga") })
        assertTrue(backend.log.any { it.contains("related_query=titanic&paginate=1&page=1") })

        // An empty query must restore the seven categories with no search state left behind.
        activity.findViewById<EditText>(R.id.editSearch).setText("")
        assertTrue(list.adapter is CategoriesAdapter)
        assertEquals(7, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, noResult.visibility)
    }
}
