/*
 * Checks the video details screen under Robolectric against the test backend. It covers a film's
 * fields, tabs, related videos, sharing and cast list, and a series' seasons and episodes. It also
 * covers signed-in rating, review and favourite, and what the watch button decides for free,
 * pay-per-view and subscription videos as a guest, as a user without purchases, and after buyPaid.
 * Views filled from the network are awaited with waitUntil before they are read. Order matters
 * within a test: signIn changes whom later requests act for, and buyPaid changes what a later
 * watch decides.
 */
package kg.etnomedia.video

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kg.etnomedia.BUY_PACKAGE_11
import kg.etnomedia.BUY_VIDEO_201
import kg.etnomedia.Backend
import kg.etnomedia.buyPaid
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.item
import kg.etnomedia.launchHome
import kg.etnomedia.models.Video
import kg.etnomedia.shown
import kg.etnomedia.signIn
import kg.etnomedia.ui.auth.AuthFragment
import kg.etnomedia.ui.buy.BuyFragment
import kg.etnomedia.ui.buy.SubscribeFragment
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.ui.video.CastFragment
import kg.etnomedia.ui.video.VideoDetailsFragment
import kg.etnomedia.ui.video.VideoFragment
import kg.etnomedia.videoAndBack
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoDetailsTest {

    @Test
    fun filmDetailsCastShareAndGuestRating() {
        val backend = Backend.fresh()
        val activity = launchHome()
        val view = activity.details("Steppe Saga 1").requireView()
        // Waits until video 1101's record was requested and the related list has an adapter, since
        // the fields and rows below depend on both.
        waitUntil { backend.log.any { it.startsWith("GET /api/videos/list/1101") } && view.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        assertEquals("Steppe Saga 1", view.text(R.id.textTitle))
        assertEquals("сага, приключения", view.text(R.id.textTag))
        assertEquals("1ч 35м", view.text(R.id.textDuration))
        // Rating and rated-by count sit in two views, and joining them lets one assertion cover
        // both.
        assertEquals("7.4 / 21", view.text(R.id.textRating) + view.text(R.id.textRatedBy))
        assertEquals("Часть 1 большой степной саги о всадниках Ала-Тоо.", view.text(R.id.textDesc).trim())
        assertEquals("Режиссёр: Эрмек Садыров", view.text(R.id.textCrew))
        assertTrue(backend.log.contains("GET /api/reviews/1101"))

        val tabs = view.findViewById<TabLayout>(R.id.tabLayout)
        // A film has three tabs, while a series adds a seasons tab in front, as the next test
        // shows.
        assertEquals(listOf("Описание", "Cъемочная группа", "Отзывы"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // Selecting the second tab shows the crew view and hides the description.
        tabs.getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.viewCrew).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.textDesc).visibility)

        // Related: the first category (99) without the video itself.
        assertTrue(backend.log.any { it.startsWith("GET /api/videos/list/?categories=99&exclude_video=1101") })
        val related = view.findViewById<RecyclerView>(R.id.recyclerView)
        // Each row's title is read through its item view; Steppe Saga 2 comes back from category
        // 99, and 1101 itself is left out.
        val titles = (0 until related.adapter!!.itemCount).map { related.item(it).text(R.id.textTitle) }
        assertTrue("Steppe Saga 1" !in titles && "Steppe Saga 2" in titles)

        view.tap(R.id.btnShare)
        // Sharing goes through a chooser, whose started intent carries the actual ACTION_SEND
        // intent as EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with the video's id, 1101.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/1101"))

        // A guest who taps rate is sent to sign in, and back returns to the same details screen.
        view.tap(R.id.btnRate)
        waitUntil { activity.shown is AuthFragment }
        activity.onBackPressed()
        waitUntil { activity.shown is VideoDetailsFragment }

        // Cast row → the cast member's videos, 3 columns, paged (cast 501 is in 20 videos).
        val cast = view.findViewById<RecyclerView>(R.id.recyclerViewCast)
        assertEquals("Нурлан Асанов", cast.item(0).text(R.id.textName))
        cast.item(0).performClick()
        waitUntil { activity.shown is CastFragment }
        var list = activity.shown!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The first page holds 15 of the cast member's 20 videos.
        waitUntil { list.adapter!!.itemCount == 15 }
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
        // Back from one of them: the first page shows once.
        list = activity.videoAndBack()
        assertEquals(15, list.adapter!!.itemCount)
        // Scrolling far down the grid loads page 2, taking the count from 15 to 15 + 5 = 20.
        list.scrollBy(0, 5000)
        waitUntil { list.adapter!!.itemCount == 20 }
        // The regex keeps one digit after page=. Page 1 was requested on first open and again
        // after coming back, and page 2 only once.
        assertEquals(listOf("page=1", "page=1", "page=2"), backend.log.filter { it.contains("cast_id=501") }.map { Regex("page=\\d").find(it)!!.value })
    }

    @Test
    fun seriesShowsSeasonsAndEpisodes() {
        val backend = Backend.fresh()
        val activity = launchHome()
        val view = activity.details("Ак жол").requireView()
        val seasons = view.findViewById<RecyclerView>(R.id.recyclerViewSeason)
        val episodes = view.findViewById<RecyclerView>(R.id.recyclerViewEpisodes)
        // The wait ends when the seasons adapter is set; the episode list is read from the same
        // details view.
        waitUntil { seasons.adapter != null }
        assertTrue(backend.log.contains("GET /api/series/list/7"))
        val tabs = view.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Сезоны", "Описание", "Cъемочная группа", "Отзывы"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // For a series the seasons view is visible at once, with no tab selected by the test.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.viewSeasons).visibility)
        assertEquals(listOf("1", "2"), (0..1).map { (seasons.item(it) as TextView).text.toString() })
        fun episodeTitles() = (0 until episodes.adapter!!.itemCount).map { episodes.item(it).text(R.id.textTitle) }
        // Rows are numbered within the season but keep the series-wide title, so season 2's first
        // row is titled Серия 4.
        assertEquals(listOf("Серия 1\nАк жол. Серия 1", "Серия 2\nАк жол. Серия 2", "Серия 3\nАк жол. Серия 3"), episodeTitles())
        // Tapping a season row replaces the episode list with that season's episodes.
        seasons.item(1).performClick()
        assertEquals(listOf("Серия 1\nАк жол. Серия 4", "Серия 2\nАк жол. Серия 5"), episodeTitles())
        seasons.item(0).performClick()
        // The second episode of season 1 opens the player, which requests the stream for video
        // 302.
        episodes.item(1).performClick()
        waitUntil { activity.shown is VideoFragment && backend.log.contains("GET /api/stream/302") }
    }

    @Test
    fun signedInRatingWithReviewSecondRatingRefusedAndFavourite() {
        val backend = Backend.fresh()
        signIn("kinoman", "kinoman12345")
        val activity = launchHome()
        var view = activity.details("Сон-Кул").requireView()
        // Opens the rating dialog, clicks the star at index stars − 1 in ratingView, types the
        // review and saves.
        fun rate(stars: Int, review: String) {
            view.tap(R.id.btnRate)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<LinearLayout>(R.id.ratingView).getChildAt(stars - 1).performClick()
            dialog.findViewById<EditText>(R.id.editReview).setText(review)
            dialog.window!!.decorView.tap(R.id.btnSave)
        }
        rate(8, "Очень красиво")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Спасибо за оценку" }
        // Both the rate of 8 and the review reach the server for video 203.
        assertTrue(backend.log.any { it.startsWith("POST /api/videos/like") && it.contains("\"videoid\":203") && it.contains("\"rate\":8") })
        assertTrue(backend.log.any { it.startsWith("POST /api/reviews/create") && it.contains("Очень красиво") })
        rate(5, "Ещё раз")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Вы уже поставили оценку" }
        // The refused second rating sends no review, so the review count stays at 1.
        assertEquals(1, backend.log.count { it.startsWith("POST /api/reviews/create") })

        view.tap(R.id.btnFavorite)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Добавлено" }
        assertTrue(backend.log.any { it.startsWith("POST /api/videos/addToFavourites") && it.contains("203") })

        // A review by "demo", a name with no middle to mask.
        signIn("demo", "demo12345")
        activity.onBackPressed()
        view = activity.details("Сон-Кул").requireView()
        rate(7, "Кооз")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Спасибо за оценку" }

        // Opened again, the reviews tab shows both reviews, the longer name masked.
        activity.onBackPressed()
        view = activity.details("Сон-Кул").requireView()
        val reviews = view.findViewById<RecyclerView>(R.id.recyclerViewReview)
        waitUntil { reviews.adapter?.itemCount == 2 }
        // The later review is listed first. kinoman becomes kin**an, keeping three leading and two
        // trailing letters, while demo stays whole.
        assertEquals(listOf("demo: Кооз", "kin**an: Очень красиво"),
            (0..1).map { reviews.item(it).run { text(R.id.textUsername) + ": " + text(R.id.textReview) } })
    }

    /** Opens the details of the first result for [query], waits for the server's record and taps "watch". */
    private fun MainActivity.watch(query: String): View? {
        val fragment = details(query)
        // Kept so that a dialog opened by this tap can be told apart from one left over from an
        // earlier step, compared by identity.
        val before = ShadowDialog.getLatestDialog()
        // The watch decision needs the server's video record, so the tap waits until LoadViewModel
        // holds it.
        waitUntil { ViewModelProvider(fragment).get(LoadViewModel::class.java).video.value != null }
        fragment.requireView().tap(R.id.btnMovie)
        // null means no new dialog is showing and the app went on to play; otherwise the dialog's
        // decor view is returned for its texts and buttons.
        return ShadowDialog.getLatestDialog().takeIf { it !== before && it.isShowing }?.window?.decorView
    }

    @Test
    fun watchDecisionForEachPremiumAndPaidCase() {
        val backend = Backend.fresh()
        val activity = launchHome()
        fun back() = activity.onBackPressed()
        val app = activity.applicationContext

        // Guest: a free video plays; "ppv" and "yes" ask to sign in.
        assertEquals(null, activity.watch("Сон-Кул"))
        waitUntil { activity.shown is VideoFragment }
        back()
        // Pay-per-view for a guest: the dialog asks for registration, hides the buy button, and
        // its auth button leads to AuthFragment.
        activity.watch("Манас")!!.run {
            assertEquals("Нужна регистрация", text(R.id.tvPrice))
            assertEquals(app.getString(R.string.alert_buy_no_auth), text(R.id.tvPriceDesc))
            assertEquals(View.GONE, findViewById<View>(R.id.btnBuy).visibility)
            tap(R.id.btnAuth)
        }
        waitUntil { activity.shown is AuthFragment }
        back(); back()
        // A subscription video shows a guest the subscribe-specific sign-in text.
        assertEquals(app.getString(R.string.alert_subscribe_no_auth), activity.watch("Небо над")!!.text(R.id.tvPriceDesc))

        // A user without subscription or purchase: "yes" → subscribe, "ppv" → buy with the price.
        signIn("demo", "demo12345")
        back()
        // Signed in without a subscription, the dialog's button offers to subscribe and leads to
        // SubscribeFragment.
        activity.watch("Небо над")!!.run {
            assertEquals("Нужна подписка", text(R.id.tvPrice))
            assertEquals(app.getString(R.string.subscribe), text(R.id.btnBuy))
            tap(R.id.btnBuy)
        }
        waitUntil { activity.shown is SubscribeFragment }
        back(); back()
        // Pay-per-view for a signed-in user shows the price, and the buy button opens BuyFragment.
        activity.watch("Песнь пастуха")!!.run {
            assertEquals("100 сом", text(R.id.tvPrice))
            assertEquals(app.getString(R.string.buy), text(R.id.btnBuy))
            tap(R.id.btnBuy)
        }
        waitUntil { activity.shown is BuyFragment }
        // The purchase screen receives the Video as the serializable argument "video", here id
        // 204.
        assertEquals(204, (activity.shown!!.requireArguments().getSerializable("video") as Video).videoid)

        // Once billing has answered paid for 201 and for a subscription: both play.
        backend.buyPaid(BUY_VIDEO_201)
        backend.buyPaid(BUY_PACKAGE_11)
        back(); back()
        assertEquals(null, activity.watch("Манас"))
        waitUntil { activity.shown is VideoFragment }
        back(); back()
        assertEquals(null, activity.watch("Небо над"))
        waitUntil { activity.shown is VideoFragment }
    }
}
