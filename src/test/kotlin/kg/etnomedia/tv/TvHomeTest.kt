/*
 * The TV home layout is checked against the home page data that launchTv waited for in Prefs. The
 * page is a LinearLayout of header TextViews, each followed by its RecyclerView row. The last tile
 * of a category row opens CategoryTvFragment with its categoryId, and the free-films image opens
 * CollectionTvFragment with a title. Both grids are checked again after videoAndBack returns from
 * a video.
 */
package kg.etnomedia.tv

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.Backend
import kg.etnomedia.R
import kg.etnomedia.utils.Prefs
import kg.etnomedia.videoAndBack
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV home's rows (exclusive, one per category with "see all") and a collection tile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvHomeTest {

    @Test
    fun homeRowsOpenCategoryAndCollectionTileOpensItsGrid() {
        val backend = Backend.fresh()
        val activity = launchTv()
        val page = Prefs.instance.getHomePageData()!!
        assertEquals(page.featured.size, activity.rv(R.id.recyclerViewExclusive).adapter!!.itemCount)

        // One header and one row per category, in the page's order.
        val layout = activity.view(R.id.layout) as LinearLayout
        val headers = (0 until layout.childCount).map { layout.getChildAt(it) }
            .filter { it is TextView && layout.getChildAt(layout.indexOfChild(it) + 1) is RecyclerView }
        // The first header matched is not a category's, so it is dropped before comparing in
        // order.
        assertEquals(page.videos_by_category!!.map { it.category_name }, headers.map { (it as TextView).text.toString() }.drop(1))
        val serials = layout.getChildAt(layout.indexOfChild(headers.first { (it as TextView).text == "Сериалы" }) + 1) as RecyclerView
        assertEquals(15, serials.adapter!!.itemCount)

        // Position 14 is the last of the row's 15 items.
        serials.clickItem(14) // the "see all" tile
        val category = activity.waitFor<CategoryTvFragment>()
        // The category id arrives as a fragment argument and is the same 99 that appears in the
        // request below.
        assertEquals(99, category.requireArguments().getInt("categoryId"))
        waitUntil { activity.rv(R.id.recyclerView).adapter!!.itemCount == 15 }
        assertTrue(backend.log.any { it.startsWith("GET /api/videos/list/?categories=99&paginate=1&page=1") })
        // Back from a video: the first page shows once.
        assertEquals(15, activity.videoAndBack().adapter!!.itemCount)

        activity.onBackPressed()
        // Back from the category returns to MainTvFragment, whose imageFree opens the free
        // collection.
        activity.waitFor<MainTvFragment>().requireView().findViewById<View>(R.id.imageFree).performClick()
        val collection = activity.waitFor<CollectionTvFragment>()
        assertEquals("Акысыз кинолор", collection.requireArguments().getString("title"))
        val grid = activity.rv(R.id.recyclerView)
        waitUntil { grid.adapter!!.itemCount > 0 }
        assertEquals(6, (grid.layoutManager as GridLayoutManager).spanCount)
        // The collection is loaded with only_free=1, and every tile below is labelled free.
        assertTrue(backend.log.any { it.startsWith("GET /api/videos/list/?only_free=1&paginate=1&page=1") })
        (0 until grid.adapter!!.itemCount).forEach {
            assertEquals("Бесплатно", grid.item(it).findViewById<TextView>(R.id.textType).text)
        }
        assertEquals(15, activity.videoAndBack().adapter!!.itemCount)
    }
}
