/*
 * Builds the TV details screen for one video passed in the fragment arguments. It fills the header
 * views and sets up a tab bar that switches between the seasons, description, crew and review
 * sections, with the seasons tab present only for series. It also wires buttons for playing, the
 * trailer, rating and favourites, and keeps the screen in step with LoadViewModel. One-time setup
 * runs only while hasInitializedRootView is false. Video info loading and the LiveData observers,
 * which are bound to viewLifecycleOwner, run on every view creation. Taps on cast members,
 * episodes, related videos and dialog buttons leave through the navigation controller, carrying
 * Serializable bundles.
 */
package kg.etnomedia.tv

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kg.etnomedia.R
import kg.etnomedia.enums.VideoType
import kg.etnomedia.models.Cast
import kg.etnomedia.models.Review
import kg.etnomedia.models.Season
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.ui.video.CastAdapter
import kg.etnomedia.ui.video.EpisodeAdapter
import kg.etnomedia.ui.video.ReviewAdapter
import kg.etnomedia.ui.video.SeasonAdapter
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.loadImage
import kg.etnomedia.utils.toast
import kg.etnomedia.utils.visible
import kg.etnomedia.view.BaseFragment
import org.koin.android.viewmodel.ext.android.viewModel

class VideoDetailsTvFragment : BaseFragment() {

    /**
     * Set from the arguments in onCreate, then replaced whenever viewModel.video emits, so later
     * taps on play, trailer, buy and rate use the latest server copy.
     */
    private lateinit var video: Video
    /**
     * The tab listener compares each tab's text with these strings, so each label also acts as the
     * tab's identifier; index 0 is added only for series.
     */
    private val tabTitles = arrayOf("Сезоны", "Описание", "Cъемочная группа", "Отзывы")

    private lateinit var progressDialog: ProgressDialog

    private val viewModel: LoadViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires a "video" argument holding a Video: requireArguments throws when the fragment
        // has no arguments, and the cast fails on any other type.
        video = requireArguments().getSerializable("video") as Video
        Log.e("TAG", "video: ${video.files}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return getPersistentView(inflater, container, savedInstanceState, R.layout.fragment_video_details_tv)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup that adds tabs, listeners and adapters must not repeat on a view that was already
        // initialised, or tabs and listeners would be added twice.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            initView()
            initTabs()
            setListeners()
            loadReviews()
        }
        // These two run on every view creation, so info is refetched and observers are re-bound to
        // the new view lifecycle.
        loadVideoInfo()
        initViewModel()
    }

    /**
     * Star count chosen in the open rating dialog, from 1 to 10; 0 means no star picked yet, which
     * the save button treats as nothing to send.
     */
    private var newRate = 0
    /**
     * Holds the ten star views of the rating dialog that is currently open; rate() finds a tapped
     * star's position by looking it up here.
     */
    private val imageStars = ArrayList<ImageView>()

    private fun initView() {
        progressDialog = ProgressDialog(requireActivity())
        // With no trailer the trailer button is hidden and the movie button's start margin is set
        // to 0; the params object is edited in place.
        if (video.trailer.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnTrailer).gone()
            val layoutParams = requireView().findViewById<Button>(R.id.btnMovie).layoutParams as LinearLayout.LayoutParams
            layoutParams.marginStart = 0
        } else {
            requireView().findViewById<Button>(R.id.btnTrailer).visible()
        }

        requireView().findViewById<ImageView>(R.id.imageView).loadImage(requireContext(), video.thumbs.original)

        requireView().findViewById<TextView>(R.id.textTitle).text = video.title
        // Adds a space after each comma, e.g. "drama,comedy" becomes "drama, comedy".
        requireView().findViewById<TextView>(R.id.textTag).text = video.tags.replace(",", ", ")
        // Each replace acts on every occurrence of the letter, e.g. "1h 30m 5s" becomes "1ч 30м
        // 5c".
        requireView().findViewById<TextView>(R.id.textDuration).text = video.duration
            .replace("h", "ч")
            .replace("m", "м")
            .replace("s", "c")
        // The trailing space here and the leading "/ " on the next line make the pair read as,
        // e.g., "4.5 / 120".
        requireView().findViewById<TextView>(R.id.textRating).text = "${video.rating} "
        requireView().findViewById<TextView>(R.id.textRatedBy).text = "/ ${video.rated_by}"
        requireView().findViewById<TextView>(R.id.textCrew).text = video.film_crew

        setDescription()
        initCast()
        getVideos()
    }

    private fun setDescription() {
        // Uses short_description when description is blank after trimming; either text is parsed
        // as HTML in legacy mode.
        if (video.description.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.textDesc).text = HtmlCompat.fromHtml(video.short_description.trim(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            requireView().findViewById<TextView>(R.id.textDesc).text = HtmlCompat.fromHtml(video.description.trim(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    private fun initCast() {
        val castList = video.cast
        // A null or empty cast hides the actors label; also called again from the video observer,
        // so the list follows the refreshed video.
        if (!castList.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.textActors).visible()
            // Each tap on a cast member opens that person's page through showCastVideoPage.
            val adapter = CastAdapter(requireContext(), castList) { cast ->
                showCastVideoPage(cast)
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerViewCast).adapter = adapter
        } else {
            requireView().findViewById<TextView>(R.id.textActors).gone()
        }
    }

    private fun initSeasons() {
        viewModel.getSeasons(video.series_id)
    }

    private fun loadVideoInfo() {
        viewModel.getVideoInfo(video.videoid)
    }

    private fun loadReviews() {
        viewModel.getVideoReviews(video.videoid)
    }

    private fun getVideos() {
        // Related videos are requested for the first category of the current video, with the
        // current video id passed alongside; categories must not be empty.
        viewModel.getVideosByCategoryById(video.categories[0].category_id, video.videoid)
    }

    private fun initViewModel() {
        // Only the cast list is redrawn from the refreshed video; title, rating and the other
        // header fields keep the values taken from the arguments.
        viewModel.video.observe(viewLifecycleOwner, Observer {
            video = it
            initCast()
        })
        viewModel.videos.observe(viewLifecycleOwner, Observer {
            showVideos(it)
        })
        // true shows a thank-you toast; false tells the user they have already rated.
        viewModel.rateResponse.observe(viewLifecycleOwner, Observer {
            if (it) toast(requireContext(), "Спасибо за оценку")
            else toast(requireContext(), "Вы уже поставили оценку")
        })
        viewModel.reviews.observe(viewLifecycleOwner, Observer {
            initReviews(it)
        })
        // Each dataLoading value is forwarded unchanged to the progress dialog.
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            progressDialog.show(it)
        })
        viewModel.seasons.observe(viewLifecycleOwner, Observer {
            showSeasons(it)
        })
        // An error only closes the progress dialog; no message is shown.
        viewModel.error.observe(viewLifecycleOwner, Observer {
            progressDialog.dismiss()
        })
        // Any emission closes the progress dialog opened by addToFavorite and shows an "added"
        // toast, whatever the emitted value is.
        viewModel.favoritesResponse.observe(viewLifecycleOwner, Observer {
            progressDialog.dismiss()
            toast(requireContext(), "Добавлено")
        })
    }

    private fun setListeners() {
        requireView().findViewById<Button>(R.id.btnMovie).setOnClickListener {
            checkMovie()
        }
        requireView().findViewById<Button>(R.id.btnTrailer).setOnClickListener {
            showTrailer()
        }
        requireView().findViewById<Button>(R.id.btnRate).setOnClickListener {
            alertRate()
        }
        requireView().findViewById<Button>(R.id.btnFavorite).setOnClickListener {
            addToFavorite()
        }
        // Stores the new vertical offset in y before redrawing, since drawGradient reads the field
        // rather than taking a parameter.
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            Log.e("TAG", "scrollY: $scrollY")
            y = scrollY
            drawGradient()
        }

    }

    /**
     * Last vertical scroll offset of the scroll view, in pixels; starts at 0 and feeds the
     * gradient alpha.
     */
    private var y = 0

    private fun checkMovie() {
        // is_paid true means the movie can be played now; otherwise the dialog offers login, a
        // subscription or a purchase.
        if (video.is_paid) {
            showMovie(video)
        } else {
            alertMovie()
        }
    }

    /**
     * Opens the cast page with the Cast object and the person's name as the title.
     */
    private fun showCastVideoPage(cast: Cast) {
        val bundle = Bundle()
        bundle.putSerializable("cast", cast)
        bundle.putString("title", cast.name)
        findNavController().navigate(R.id.castFragment, bundle)
    }

    /**
     * Takes the video as a parameter so episode taps can play an episode rather than the page's
     * own video.
     */
    private fun showMovie(video: Video) {
        val bundle = Bundle().apply {
            putSerializable("video", video)
            putSerializable("type", VideoType.MOVIE)
        }
        findNavController().navigate(R.id.videoFragment, bundle)
    }

    /**
     * Uses the same player destination as showMovie and differs only in the TRAILER type.
     */
    private fun showTrailer() {
        val bundle = Bundle().apply {
            putSerializable("video", video)
            putSerializable("type", VideoType.TRAILER)
        }
        findNavController().navigate(R.id.videoFragment, bundle)
    }

    private fun showSeasons(seasons: List<Season>) {
        // Season data has arrived, so the loading indicator in the seasons section is hidden.
        requireView().findViewById<RelativeLayout>(R.id.progressBar).gone()

        val seasonAdapter = SeasonAdapter(requireContext(), seasons) { season ->
            showEpisodes(season.episodes)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewSeason).adapter = seasonAdapter
        // Shows the first season's episodes without waiting for a tap, which expects at least one
        // season in the list.
        showEpisodes(seasons[0].episodes)
    }

    private fun showEpisodes(episodes: List<Video>) {
        val episodeAdapter = EpisodeAdapter(requireContext(), episodes) { video ->
            showMovie(video)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewEpisodes).adapter = episodeAdapter
    }

    /**
     * Tapping a related video opens another details screen for it through showVideoPage.
     */
    private fun showVideos(videos: ArrayList<Video>) {
        val videoAdapter = VideoAdapter(
            requireContext(),
            videos,
            "",
            video.categories[0],
            false
        ) { video ->
            showVideoPage(video)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewVideos).adapter = videoAdapter
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)
        // Navigates to this same destination with the new video, placing a fresh details screen
        // for it on the back stack.
        findNavController().navigate(R.id.videoDetailsTvFragment, bundle)
    }

    /**
     * A new adapter replaces the old one on each emission of the reviews LiveData.
     */
    private fun initReviews(reviews: List<Review>) {
        val adapter = ReviewAdapter(requireContext(), reviews)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).adapter = adapter
    }

    /**
     * Series (series_id > 0) get the Seasons tab first and start with the seasons section visible;
     * other videos start with the description. The initial visibility is set by hand because the
     * listener is attached only after the tabs are added.
     */
    private fun initTabs() {
        if (video.series_id > 0) {
            requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[0]))
            // Season data is requested only for series; the result reaches showSeasons through the
            // seasons observer.
            initSeasons()
            requireView().findViewById<LinearLayout>(R.id.viewSeasons).visible()
            requireView().findViewById<TextView>(R.id.textDesc).gone()
            requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
            requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
            requireView().findViewById<TextView>(R.id.textDesc).visible()
            requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
            requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[1]))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[2]))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[3]))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Handle tab select
                when (tab!!.text) {
                    tabTitles[0] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).visible()
                        requireView().findViewById<TextView>(R.id.textDesc).gone()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
                    }
                    tabTitles[1] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
                        requireView().findViewById<TextView>(R.id.textDesc).visible()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
                    }
                    tabTitles[2] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
                        requireView().findViewById<TextView>(R.id.textDesc).gone()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).visible()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
                    }
                    tabTitles[3] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
                        requireView().findViewById<TextView>(R.id.textDesc).gone()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).visible()
                    }
                }
            }

            // Unselecting and reselecting need no work, since onTabSelected sets the visibility of
            // all four sections each time.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    private fun alertMovie() {
        val builder = AlertDialog.Builder(requireContext())
        // The dialog is created before the buttons are wired so each click lambda can capture it
        // and dismiss it.
        val dialog: AlertDialog = builder.create()
        val inflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.alert_for_play_tv, null)

        val btnBuy = dialogLayout.findViewById<Button>(R.id.btnBuy)
        val btnLogin = dialogLayout.findViewById<Button>(R.id.btnLogin)
        val btnCancel = dialogLayout.findViewById<Button>(R.id.btnCancel)
        val textTitle = dialogLayout.findViewById<TextView>(R.id.textTitle)
        val textMessage = dialogLayout.findViewById<TextView>(R.id.textMessage)

        // A user who is not logged in sees only the login button; the message depends on
        // is_premium, "yes" for a subscription and "ppv" for a purchase, and any other value
        // leaves the layout's default text.
        if (Prefs.instance.user == null) {
            btnLogin.visible()
            btnBuy.gone()
            textTitle.text = "Нужна регистрация"
            when (video.is_premium) {
                "yes" -> {
                    textMessage.setText(R.string.alert_subscribe_no_auth)
                }
                "ppv" -> {
                    textMessage.setText(R.string.alert_buy_no_auth)
                }
            }

            btnLogin.setOnClickListener {
                dialog.dismiss()
                // The dialog is closed before navigating so it does not stay over the login
                // screen.
                findNavController().navigate(R.id.loginTvFragment)
            }
        } else {
            btnLogin.gone()
            btnBuy.visible()

            // For a logged-in user, "yes" sends the buy button to the subscription screen, and
            // "ppv" sends it to the purchase screen with the video; other values leave the button
            // without a click listener.
            when (video.is_premium) {
                "yes" -> {
                    textTitle.text = "Нужна подписка"
                    textMessage.setText(R.string.alert_subscribe)
                    btnBuy.setOnClickListener {
                        dialog.dismiss()
                        findNavController().navigate(R.id.subscribeFragment)
                    }

                }
                "ppv" -> {
                    // The title shows the price, e.g. credits_required 50 gives "50 сом".
                    textTitle.text = "${video.credits_required} сом"
                    textMessage.setText(R.string.alert_buy)
                    btnBuy.setOnClickListener {
                        dialog.dismiss()
                        val bundle = Bundle()
                        bundle.putSerializable("video", video)
                        findNavController().navigate(R.id.buyFragment, bundle)
                    }
                }
            }

        }

        // The buy button's label depends only on is_premium, set after both branches, even when
        // the button is hidden for users who are not logged in.
        if (video.is_premium == "yes") {
            btnBuy.setText(R.string.subscribe)
        } else {
            btnBuy.setText(R.string.buy)
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // The custom layout must be attached before show so the dialog displays it.
        dialog.setView(dialogLayout)
        dialog.show()
    }

    /**
     * The progress dialog opened here is closed by either the favoritesResponse or the error
     * observer.
     */
    private fun addToFavorite() {
        progressDialog.show()
        viewModel.addToFavorites(video.videoid)
    }

    private fun alertRate() {
        // Rating requires a logged-in user; guests are sent to the login screen instead.
        if (Prefs.instance.user == null) {
            findNavController().navigate(R.id.loginTvFragment)
        } else {
            val builder = AlertDialog.Builder(requireContext())
            val dialog: AlertDialog = builder.create()
            val inflater = layoutInflater
            val dialogLayout: View = inflater.inflate(R.layout.alert_rate, null)

            val editReview = dialogLayout.findViewById<EditText>(R.id.editReview)
            setupRatingBar(dialogLayout)

            val btnSave = dialogLayout.findViewById<Button>(R.id.btnSave)
            val btnCancel = dialogLayout.findViewById<Button>(R.id.btnCancel)
            btnSave.setOnClickListener {
                // Saving with no star picked does nothing and keeps the dialog open.
                if (newRate > 0) {
                    // The review text is trimmed and may be empty; the result comes back through
                    // rateResponse.
                    viewModel.rate(newRate, video.videoid, editReview.text.toString().trim())
                    dialog.dismiss()
                }
            }
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }
            dialog.setView(dialogLayout)
            dialog.show()
        }
    }

    /**
     * Adds the stars to the ratingView row; a width of 0 with weight 1 makes the stars share the
     * row width equally.
     */
    private fun setupRatingBar(view: View) {
        val layout = view.findViewById<LinearLayout>(R.id.ratingView)

        // Each rating dialog inflates a new layout, so stars and the pick from an earlier dialog are
        // dropped; otherwise indexOf would look at stale views.
        imageStars.clear()
        newRate = 0

        // 0..9 is inclusive, so ten stars are created and a rating can be from 1 to 10.
        for (i in 0..9) {
            val imageView = ImageView(requireContext())
            val layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
            imageView.layoutParams = layoutParams
            imageView.setImageResource(R.drawable.ic_star_border)
            imageView.setOnClickListener {
                rate(it as ImageView)
            }
            imageStars.add(imageView)
            layout.addView(imageView)
        }
    }

    private fun rate(view: ImageView) {
        // E.g. tapping the third star gives index 2, so newRate becomes 3 and stars 0 to 2 are
        // filled.
        var newStars = imageStars.indexOf(view)
        newRate = newStars + 1
        // Every star is reset to its outline first, so picking a lower rating after a higher one
        // clears the extra filled stars.
        for (i in 0..9) {
            imageStars[i].setImageResource(R.drawable.ic_star_border)
        }
        // A view that is not in the list gives index -1, which leaves newRate at 0 and every star
        // empty.
        if (newStars < 0) return

        for (i in 0..newStars) {
            imageStars[i].setImageResource(R.drawable.ic_star_solid)
        }
    }

    private fun drawGradient() {
        // The top colour's alpha grows with the scroll offset, capped at fully opaque
        var strValue = Integer.toHexString(Math.min(y / 2, 255))
        // Pads the alpha to two hex digits, e.g. y = 20 gives 10, which is "a" and becomes "0a",
        // so the colour is "#0a170229".
        if (strValue.length == 1) strValue = "0$strValue"
        // The two alpha digits are followed by six fixed colour digits, giving the #AARRGGBB form
        // that parseColor reads; y = 100 gives "#32170229", and any y of 510 or more gives alpha
        // "ff".
        val rgbValue = "#" + strValue + "170229"
        val transparentColor = Color.parseColor(rgbValue)
        val primaryBackground = ContextCompat.getColor(requireContext(), R.color.colorPrimaryBackground)

        // BOTTOM_TOP puts the primary background colour at the bottom, blending toward the
        // scroll-dependent colour at the top.
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(primaryBackground, transparentColor)
        )
        // A new drawable is built and set on every scroll event.
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).setBackground(gradient)
    }
}
