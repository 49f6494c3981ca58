/*
 * Shows a details screen for one video passed in the fragment arguments: poster, title, tags,
 * duration, rating, description, crew, cast, seasons with episodes, related videos and reviews,
 * with buttons to play, view the trailer, rate, add to favorites and share. Setup methods ask the
 * LoadViewModel to fetch seasons, full info, reviews and related videos, and the observers
 * registered in initViewModel fill the views when each result arrives. The video field is the
 * state they share: it starts as the argument copy and is replaced by the fetched info. A tab bar
 * switches which of four content panes is visible, and the play button leads to the player or to a
 * sign-in, subscription or purchase screen.
 */
package kg.etnomedia.ui.video

import android.content.Intent
import android.os.Bundle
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
import androidx.core.text.HtmlCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kg.etnomedia.R
import kg.etnomedia.enums.VideoType
import kg.etnomedia.models.Cast
import kg.etnomedia.models.Review
import kg.etnomedia.models.Season
import kg.etnomedia.models.Video
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.loadImage
import kg.etnomedia.utils.toast
import kg.etnomedia.utils.visible
import kg.etnomedia.view.BaseFragment

import org.koin.android.viewmodel.ext.android.getViewModel

class VideoDetailsFragment : BaseFragment() {
    /**
     * Created on first use through Koin, so the fragment's lifecycle and the observers in
     * initViewModel all talk to one instance.
     */
    private val viewModel by lazy { getViewModel<LoadViewModel>() }
    /**
     * Set from the arguments in onCreate and later overwritten by the observer of viewModel.video,
     * so code that runs after the fetch sees the fuller object.
     */
    private lateinit var video: Video
    /**
     * The order matters: index 0 (Seasons) is only added for series, and the tab listener finds
     * the selected pane by comparing a tab's text with these entries. The titles are Seasons,
     * Description, Film crew and Reviews.
     */
    private val tabTitles = arrayOf("Сезоны", "Описание", "Cъемочная группа", "Отзывы")
    private var player: SimpleExoPlayer? = null
    /**
     * Holds the ten star views of the rating dialog that is open now; the position of a star in
     * this list gives its score.
     */
    private val imageStars = arrayListOf<ImageView>()
    /**
     * Score picked in the rating dialog, from 1 to 10; 0 means nothing is picked yet and blocks
     * saving.
     */
    private var newRate = 0
    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument under "video" must be present and a Video, otherwise the cast throws before
        // the screen is built.
        video = requireArguments().getSerializable("video") as Video
        // Records the video's string form as a custom key, so crash reports from this screen show
        // which video was open.
        FirebaseCrashlytics.getInstance().setCustomKey("video", "vi: $video")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class can hand back a view kept from an earlier creation, which is why
        // onViewCreated guards its one-time setup with a flag.
        return getPersistentView(
            inflater,
            container,
            savedInstanceState,
            R.layout.fragment_video_details
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup that adds tabs, listeners and the reviews request runs only once per kept view;
        // running it again would add a second set of tabs.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            initView()
            initTabs()
            setListeners()
            loadReviews()
        }
        // Runs on every view creation. Observers are tied to viewLifecycleOwner, which is new for
        // each created view, so they must be registered again each time.
        loadVideoInfo()
        initViewModel()
    }

    private fun initTabs() {
        // A positive series_id marks an episode of a series; only then is the Seasons tab added
        // first and the season list requested.
        if (video.series_id > 0) {
            requireView().findViewById<TabLayout>(R.id.tabLayout)
                .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[0]))

            initSeasons()

            // The listener is attached only after the tabs are added, so the first tab's automatic
            // selection never reaches it; these lines set the starting pane by hand to match that
            // tab.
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
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[1]))
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[2]))
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[3]))

        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Panes are chosen by tab text rather than position, because the Seasons tab is
                // missing for non-series videos and positions shift.
                val title = tab!!.text

                when {
                    title == tabTitles[0] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).visible()
                        requireView().findViewById<TextView>(R.id.textDesc).gone()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
                    }
                    title == tabTitles[1] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
                        requireView().findViewById<TextView>(R.id.textDesc).visible()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
                    }
                    title == tabTitles[2] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
                        requireView().findViewById<TextView>(R.id.textDesc).gone()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).visible()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).gone()
                    }
                    title == tabTitles[3] -> {
                        requireView().findViewById<LinearLayout>(R.id.viewSeasons).gone()
                        requireView().findViewById<TextView>(R.id.textDesc).gone()
                        requireView().findViewById<LinearLayout>(R.id.viewCrew).gone()
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).visible()
                    }
                }
            }

        })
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

    private fun setListeners() {

        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            findNavController().navigateUp()
        }

        requireView().findViewById<ImageView>(R.id.btnShare).setOnClickListener {
            share()
        }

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
    }

    /**
     * The progress dialog stays up until the favorites observer or the error observer dismisses
     * it.
     */
    private fun addToFavorite() {
        progressDialog.show()
        viewModel.addToFavorites(video.videoid)
    }

    private fun checkMovie() {
        // When is_paid is true, playback opens at once; otherwise a dialog explains what access is
        // needed.
        if (video.is_paid) {
            showMovie(video)
        } else {
            alertMovie()
        }
    }

    private fun showMovie(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putSerializable("type", VideoType.MOVIE)
        // The player screen reads the video and a VideoType to choose between the full movie and
        // the trailer.
        findNavController().navigate(R.id.videoFragment, bundle)
    }

    private fun showTrailer() {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putSerializable("type", VideoType.TRAILER)

        findNavController().navigate(R.id.videoFragment, bundle)
    }

    /**
     * is_premium is read as "yes" (subscription) or "ppv" (pay per view). Any other value leaves
     * the price texts unset and the main button without a click action.
     */
    private fun alertMovie() {
        // Each call inflates a new dialog view, so listeners and texts set below never carry over
        // from an earlier dialog.
        val alertDialog = AlertDialog.Builder(requireContext()).create()
        val view = layoutInflater.inflate(R.layout.alert_for_play, null)
        val btnSee = view.findViewById<Button>(R.id.btnBuy)
        val btnAuth = view.findViewById<Button>(R.id.btnAuth)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val tvPrice = view.findViewById<TextView>(R.id.tvPrice)
        val tvPriceDesc = view.findViewById<TextView>(R.id.tvPriceDesc)

        // With no stored user, only the sign-in button shows, and the description text depends on
        // the premium type.
        if (Prefs.instance.user == null) {
            btnAuth.visible()
            btnSee.gone()
            tvPrice.text = "Нужна регистрация"
            when (video.is_premium) {
                "yes" -> tvPriceDesc.setText(R.string.alert_subscribe_no_auth)
                "ppv" -> tvPriceDesc.setText(R.string.alert_buy_no_auth)
            }
            btnAuth.setOnClickListener {
                alertDialog.dismiss()
                findNavController().navigate(R.id.authFragment)
            }
        } else {
            btnAuth.gone()
            btnSee.visible()
            when (video.is_premium) {
                "yes" -> {
                    tvPrice.text = "Нужна подписка"
                    tvPriceDesc.setText(R.string.alert_subscribe)
                    btnSee.setOnClickListener {
                        alertDialog.dismiss()
                        findNavController().navigate(R.id.subscribeFragment)
                    }
                }
                "ppv" -> {
                    // For pay per view, the price shown is credits_required followed by the
                    // currency word, e.g. 150 gives "150 сом".
                    tvPrice.text = "${video.credits_required} сом"
                    tvPriceDesc.setText(R.string.alert_buy)
                    btnSee.setOnClickListener {
                        alertDialog.dismiss()
                        val bundle = Bundle()
                        bundle.putSerializable("video", video)
                        findNavController().navigate(R.id.buyFragment, bundle)
                    }
                }
            }
        }
        // The button label is set whether or not the user is signed in; when signed out the button
        // is hidden anyway.
        if (video.is_premium == "yes") {
            btnSee.setText(R.string.subscribe)
        } else {
            btnSee.setText(R.string.buy)
        }

        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.setView(view)
        alertDialog.show()
    }

    private fun alertRate() {
        // Rating needs a signed-in user; without one the user is sent to sign-in instead of the
        // dialog.
        if (Prefs.instance.user == null)
            findNavController().navigate(R.id.authFragment)
        else {
            val alertDialog = AlertDialog.Builder(requireContext()).create()
            val view = layoutInflater.inflate(R.layout.alert_rate, null)
            val editReview = view.findViewById<EditText>(R.id.editReview)

            setupRatingBar(view)

            view.findViewById<Button>(R.id.btnSave).setOnClickListener {
                // A tap on Save with no star picked does nothing and leaves the dialog open. The
                // review text is trimmed and sent with the score.
                if (newRate > 0) {
                    viewModel.rate(newRate, video.videoid, editReview.text.toString().trim())
                    alertDialog.dismiss()
                }
            }

            view.findViewById<Button>(R.id.btnCancel).setOnClickListener { alertDialog.dismiss() }

            alertDialog.setView(view)
            alertDialog.show()
        }
    }

    private fun setupRatingBar(view: View) {
        val layout = view.findViewById<LinearLayout>(R.id.ratingView)
        // Each rating dialog inflates a new layout, so the stars and the pick from a previous
        // dialog are dropped before ten new ones are built.
        imageStars.clear()
        newRate = 0
        for (i in 0..9) {
            val imageView = ImageView(requireContext())
            // Width 0 with weight 1 splits the row's width evenly across the ten stars.
            val layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
            )
            imageView.layoutParams = layoutParams

            imageView.setImageResource(R.drawable.ic_star_border)
            imageView.setOnClickListener {
                rate(imageView)
            }

            imageStars.add(imageView)
            layout.addView(imageView)
        }
    }

    private fun rate(imageView: ImageView) {
        // For example, tapping the fourth star gives index 3, so newRate becomes 4 and stars 0 to
        // 3 turn solid. A view not in the list gives -1, which sets newRate to 0 and leaves every
        // star empty.
        val rate = imageStars.indexOf(imageView)
        newRate = rate + 1
        // All stars are reset first, so picking a lower score after a higher one clears the stars
        // above it.
        for (i in 0..9) {
            imageStars[i].setImageResource(R.drawable.ic_star_border)
        }

        if (rate >= 0) {
            for (i in 0..rate) {
                imageStars[i].setImageResource(R.drawable.ic_star_solid)
            }

        }
    }


    private fun initView() {

        // Created here, before any listener can call addToFavorite, which needs it to be
        // initialized.
        progressDialog = ProgressDialog(requireActivity())

        // With no trailer, the trailer button is hidden and the movie button's start margin is set
        // to 0 so it sits flush.
        if (video.trailer.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnTrailer).gone()
            (requireView().findViewById<Button>(R.id.btnMovie).layoutParams as LinearLayout.LayoutParams).marginStart =
                0
        } else {
            requireView().findViewById<Button>(R.id.btnTrailer).visible()
        }

        requireView().findViewById<ImageView>(R.id.imageView).loadImage(
            requireContext(),
            video.thumbs.original
        )

        requireView().findViewById<TextView>(R.id.textTitle)
            .text = video.title

        // Adds a space after each comma, e.g. "drama,comedy" becomes "drama, comedy".
        requireView().findViewById<TextView>(R.id.textTag).text = video.tags.replace(",", ", ")
        // Swaps every h, m and s in the string, e.g. "1h 5m 3s" becomes "1ч 5м 3c"; any other such
        // letter in the text would be changed too.
        requireView().findViewById<TextView>(R.id.textDuration)
            .text = video.duration.replace("h", "ч").replace("m", "м").replace("s", "c")

        // The trailing space in the rating and the leading slash in the count join the two texts
        // as "rating / count".
        requireView().findViewById<TextView>(R.id.textRating).text = "${video.rating} "
        requireView().findViewById<TextView>(R.id.textRatedBy).text = "/ ${video.rated_by}"

        requireView().findViewById<TextView>(R.id.textCrew).text = video.film_crew

        setDescription()
        // Related videos come from the first category of the video, and the current videoid is
        // sent along with it.
        getVideos()

        initCast()
    }

    private fun getVideos() {
        viewModel.getVideosByCategoryById(
            video.categories[0].category_id,
            video.videoid
        )
    }

    private fun initViewModel() {
        // Only the cast list is rebuilt from the fetched video; title, tags and other texts keep
        // the values drawn from the argument copy in initView.
        viewModel.video.observe(viewLifecycleOwner, {
            video = it
            initCast()
        })

        viewModel.videos.observe(viewLifecycleOwner, {
            showVideos(it)
        })

        // true shows a thank-you for the rating; false says the user has already rated this video.
        viewModel.rateResponse.observe(viewLifecycleOwner, {
            if (it)
                toast(requireContext(), "Спасибо за оценку")
            else
                toast(requireContext(), "Вы уже поставили оценку")
        })

        viewModel.reviews.observe(viewLifecycleOwner, {
            initReviews(it)
        })

        viewModel.dataLoading.observe(viewLifecycleOwner, { })

        viewModel.seasons.observe(viewLifecycleOwner, {
            showSeasons(it)
        })

        // Closes the progress dialog that addToFavorite opened, so a failed request does not leave
        // it on screen.
        viewModel.error.observe(viewLifecycleOwner, {
            progressDialog.dismiss()
        })

        viewModel.favoritesResponse.observe(viewLifecycleOwner, {
            progressDialog.dismiss()
            toast(requireContext(), "Добавлено")
        })
    }

    private fun showSeasons(list: List<Season>) {
        // The progress bar covers the seasons pane until the first season list arrives.
        requireView().findViewById<RelativeLayout>(R.id.progressBar).gone()

        val adapter = SeasonAdapter(requireContext(), list) {
            showEpisodes(it.episodes)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerViewSeason).adapter = adapter

        // Shows the first season's episodes before any season is tapped; this expects the list to
        // hold at least one season.
        showEpisodes(list[0].episodes)
    }

    private fun showEpisodes(list: List<Video>) {
        // Tapping an episode opens it in the player straight away, without the paid-access check
        // used for the main play button.
        val adapter = EpisodeAdapter(requireContext(), list) {
            showMovie(it)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerViewEpisodes).adapter = adapter
    }

    private fun initReviews(list: List<Review>) {
        val adapter = ReviewAdapter(requireContext(), list)

        requireView().findViewById<RecyclerView>(R.id.recyclerViewReview).adapter = adapter
    }

    private fun initCast() {
        val cast = video.cast
        // A null or empty cast hides the actors heading; the cast list is then left with whatever
        // adapter it had.
        if (cast == null || cast.isEmpty()) {
            requireView().findViewById<TextView>(R.id.textActors).gone()
        } else {
            requireView().findViewById<TextView>(R.id.textActors).visible()

            val adapter = CastAdapter(requireContext(), cast) {
                showCastVideoPage(it)
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerViewCast).adapter = adapter
        }
    }

    private fun showCastVideoPage(cast: Cast) {
        val bundle = Bundle()
        bundle.putSerializable("cast", cast)
        bundle.putString("title", cast.name)

        findNavController().navigate(R.id.castFragment, bundle)
    }

    private fun showVideos(list: ArrayList<Video>) {
        // The first category of the current video is passed to the adapter with the list.
        val adapter = VideoAdapter(
            requireContext(),
            list,
            "",
            video.categories[0],
            false
        ) {
            showVideoPage(it)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun showVideoPage(video: Video) {
        val bundle = Bundle()
        bundle.putSerializable("video", video)
        bundle.putString("title", video.title)

        // Opens the same destination again for another video, so a new instance of this screen is
        // pushed onto the back stack.
        findNavController().navigate(R.id.videoDetailsFragment, bundle)
    }

    private fun setDescription() {
        // The short description is used when the full one is empty or only whitespace; either is
        // parsed as HTML in legacy mode.
        if (video.description.trim().isEmpty()) {
            requireView().findViewById<TextView>(R.id.textDesc)
                .text =
                HtmlCompat.fromHtml(video.short_description.trim(), HtmlCompat.FROM_HTML_MODE_LEGACY)

        } else {

            requireView().findViewById<TextView>(R.id.textDesc).text =
                HtmlCompat.fromHtml(video.description.trim(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

    }

    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.playWhenReady = false
        player?.release()
    }

    /**
     * Share Code
     */
    private fun share() {
        // Sends a plain-text link built from the videoid through the system chooser, so the user
        // picks the app that receives it.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, "https://video-portal.example/watch/${video.videoid}")
        startActivity(Intent.createChooser(intent, "Share"))
    }
}
