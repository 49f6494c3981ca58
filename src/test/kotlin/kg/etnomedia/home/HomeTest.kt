package kg.etnomedia.home

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.launchMain
import kg.etnomedia.models.HomePageData
import kg.etnomedia.models.Video
import kg.etnomedia.shown
import kg.etnomedia.ui.home.CollectionFragment
import kg.etnomedia.ui.home.HomeFragment
import kg.etnomedia.ui.home.SeeAllFragment
import kg.etnomedia.ui.home.tabs.CategoryFragment
import kg.etnomedia.ui.home.tabs.FilmsFragment
import kg.etnomedia.ui.home.tabs.MainFragment
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.video.VideoDetailsFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.videoAndBack
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeShowsSliderRowsBannersAndTabs() {
        val backend = Backend.fresh()
        Prefs.instance.saveNotification("Жаңылык", "Жаңы тасма")
        val activity = launchMain()
        val main = mainTab(activity)

        // The stored notification shows as a dialog and is cleared.
        assertEquals("Жаңы тасма", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertNull(Prefs.instance.getNotificationBody())

        // Exclusive row, one titled row per category, a banner after every other category (4 at most).
        val layout = main.requireView().findViewById<ViewGroup>(R.id.layout)
        assertEquals(listOf("slider", "Эксклюзив", "row 15", "Сериалы", "row 15", "banner 0", "Балапан", "row 2",
            "Шоу", "row 12", "banner 1", "Арт хаус", "row 3", "Кыргыз керемети", "row 4", "banner 2",
            "Комедия", "row 9", "Драма", "row 9", "banner 3"), sections(layout))
        // "See all" is the 15th tile of a full row only.
        assertEquals(listOf(false, true), listOf(13, 14).map { tile(layout.getChildAt(4) as RecyclerView, it) })
        assertEquals(false, tile(layout.getChildAt(9) as RecyclerView, 11))

        // The slider of editor picks turns on its timer (first after 8 s, then every 4 s), with one dot a page.
        val slider = main.requireView().findViewById<ViewPager>(R.id.viewPager)
        val dots = main.requireView().findViewById<DotsIndicator>(R.id.dotsIndicator).getChildAt(0) as ViewGroup
        assertEquals(listOf(5, 5, 0), listOf(slider.adapter!!.count, dots.childCount, slider.currentItem))
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(8100))
        assertEquals(1, slider.currentItem)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals(2, slider.currentItem)

        // The tab bar's gradient follows the scroll: alpha = offset / 2.
        main.requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).scrollTo(0, 100)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf(ContextCompat.getColor(activity, R.color.colorPrimaryBackground), 0x32170229),
            (tabs.background as GradientDrawable).colors!!.toList())

        // Tabs: the logo tab, films, then the category tabs.
        assertEquals(listOf("Кино", "Фильмы", "Сериалы", "Детям"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
            .map { ((it.customView as TextView?)?.text ?: it.text).toString() })

        // Films tab: one page of the videos outside the excluded categories.
        tabs.getTabAt(1)!!.select()
        val films = grid(tabFragment<FilmsFragment>(activity))
        waitUntil { films.adapter!!.itemCount == 9 && films.childCount > 0 }
        assertEquals("Небо над Иссык-Кулем", titles(films)[0])
        assertTrue(backend.log.contains("GET /api/videos/list/?paginate=1&page=1&exclude_categories=99,97,112"))

        // Category tab 99: 15 a page (no "see all" in the grid), the next page appended after a scroll.
        tabs.getTabAt(2)!!.select()
        val category = grid(tabFragment<CategoryFragment>(activity) { it.requireArguments().getInt("categoryId") == 99 })
        waitUntil { category.adapter!!.itemCount == 15 && category.childCount > 0 }
        assertEquals(listOf("Манас: Начало", "Смешные каникулы", "Steppe Saga 1"), titles(category).take(3))
        assertEquals(false, tile(category, 14))
        category.scrollBy(0, 300)
        waitUntil { category.adapter!!.itemCount == 20 }
        assertTrue(backend.log.contains("GET /api/videos/list/?categories=99&paginate=1&page=2"))

        // A tap on a video opens its details with "video" and "title".
        tabs.getTabAt(0)!!.select()
        (mainTab(activity).requireView().findViewById<ViewGroup>(R.id.layout).getChildAt(4) as RecyclerView).getChildAt(1).performClick()
        waitUntil { activity.shown is VideoDetailsFragment }
        val args = activity.shown!!.requireArguments()
        assertEquals(205 to "Смешные каникулы", (args.getSerializable("video") as Video).videoid to args.getString("title"))

        // Back on Home, the notification is not shown again.
        activity.onBackPressed()
        mainTab(activity)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun seeAllAndCollectionsShowPagedGrids() {
        val backend = Backend.fresh()
        val activity = launchMain()
        val layout = mainTab(activity).requireView().findViewById<ViewGroup>(R.id.layout)

        // "See all" of category 99 shows the row's list first, then asks for page 2 on a scroll.
        val row = layout.getChildAt(4) as RecyclerView
        val rowTitles = titles(row)
        tileView(row, 14).performClick()
        waitUntil { activity.shown is SeeAllFragment }
        assertEquals("Сериалы", activity.supportActionBar!!.title)
        val seeAll = grid(activity.shown!!)
        waitUntil { seeAll.childCount > 0 }
        assertEquals(15, seeAll.adapter!!.itemCount)
        assertEquals(rowTitles, titles(seeAll).take(rowTitles.size))
        assertTrue(backend.log.none { it.contains("categories=99&paginate=1&page=1") })
        seeAll.scrollBy(0, 2000)
        waitUntil { seeAll.adapter!!.itemCount == 20 }
        assertTrue(backend.log.contains("GET /api/videos/list/?categories=99&paginate=1&page=2"))
        // Page 2 was short: paging stops there.
        seeAll.scrollBy(0, 2000)
        val end = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > end }
        assertTrue(backend.log.none { it.contains("page=3") })
        assertEquals(20, seeAll.adapter!!.itemCount)
        activity.onBackPressed()

        // Each banner opens its collection: 0 and 1 are categories 109 and 76, 2 the free videos, 3 trending.
        val cases = listOf(Triple("Арт хаус", "categories=109", 3), Triple("Кыргыз керемети", "categories=76", 4),
            Triple("Акысыз кинолор", "only_free=1", 15), Triple("Популярдуу тасмалар", "trending=1", 15))
        cases.forEachIndexed { pos, (title, query, count) ->
            val home = mainTab(activity).requireView().findViewById<ViewGroup>(R.id.layout)
            home.findViewWithTag<View>(pos).performClick()
            waitUntil { activity.shown is CollectionFragment }
            assertEquals(title, activity.supportActionBar!!.title)
            val list = grid(activity.shown!!)
            waitUntil { list.adapter!!.itemCount == count && list.childCount > 0 }
            assertTrue(backend.log.last { it.startsWith("GET /api") }.contains(query))
            // Back from a video: the first page shows once.
            if (pos == 2) assertEquals(15, activity.videoAndBack().adapter!!.itemCount)
            if (pos == 3) {
                list.scrollBy(0, 300)
                waitUntil { list.adapter!!.itemCount == 19 }
                assertTrue(backend.log.last { it.startsWith("GET /api") }.contains("trending=1&paginate=1&page=2"))
            }
            activity.onBackPressed()
        }
    }

    @Test
    fun missingOrEmptyCachedHomePageLeavesOnlyTheFixedParts() {
        val backend = Backend.fresh()
        val app = RuntimeEnvironment.getApplication()
        // Cache fresh but no home page in it: no load, every section skipped.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
            .putLong("updatedTime", System.currentTimeMillis()).commit()
        var main = mainTab(launchMain())
        assertEquals(listOf("slider", "Эксклюзив", "row null"), sections(main.requireView().findViewById(R.id.layout)))
        assertNull(main.requireView().findViewById<ViewPager>(R.id.viewPager).adapter)

        // An empty home page: an empty slider and exclusive row, no category rows or banners.
        Prefs.instance.saveHomePageData(HomePageData(arrayListOf(), arrayListOf(), arrayListOf()))
        main = mainTab(launchMain())
        assertEquals(listOf("slider", "Эксклюзив", "row 0"), sections(main.requireView().findViewById(R.id.layout)))
        assertEquals(0, main.requireView().findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertTrue(backend.log.isEmpty())
    }

    private fun mainTab(activity: MainActivity): MainFragment {
        var main: MainFragment? = null
        waitUntil {
            main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>()
                .lastOrNull { it.view?.isAttachedToWindow == true }
            activity.shown is HomeFragment && main != null
        }
        return main!!
    }

    private inline fun <reified T : Fragment> tabFragment(activity: MainActivity, crossinline pick: (T) -> Boolean = { true }): T {
        var found: T? = null
        waitUntil {
            found = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { pick(it) }
            found?.view?.isAttachedToWindow == true
        }
        return found!!
    }

    private fun grid(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** What the layout shows, in order. */
    private fun sections(layout: ViewGroup) = (0 until layout.childCount).map { layout.getChildAt(it) }.map {
        when (it) {
            is TextView -> it.text.toString()
            is RelativeLayout -> "banner ${it.tag}"
            is RecyclerView -> "row ${it.adapter?.itemCount}"
            else -> "slider"
        }
    }

    private fun titles(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textTitle).text.toString() }

    /** The item the list's adapter binds at [pos]. */
    private fun tileView(list: RecyclerView, pos: Int): View {
        val adapter = list.adapter as VideoAdapter
        return adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, pos) }.itemView
    }

    /** Whether the item at [pos] shows as a "see all" tile. */
    private fun tile(list: RecyclerView, pos: Int) =
        tileView(list, pos).findViewById<View>(R.id.textAll).visibility == View.VISIBLE
}
