/*
 * Plays one video inside a fragment with ExoPlayer, taking the Video and its VideoType from the
 * fragment arguments. A trailer plays straight from its URI. Any other type first asks
 * LoadViewModel for links and plays the first link as an HLS stream. For films, the position is
 * read from Prefs in onCreate, sought once after prepare and written back in onDestroy, while a
 * self-reposting Handler task reports the 60 and 100 percent marks through the view model.
 * Rotation, the fullscreen, forward and rewind buttons, and key codes passed to onKeyDown all act
 * on the one player field.
 */
package kg.etnomedia.ui.video

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kg.etnomedia.R
import kg.etnomedia.enums.VideoType
import kg.etnomedia.models.Video
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.invisible
import kg.etnomedia.utils.isTv
import kg.etnomedia.utils.visible
import kg.etnomedia.utils.visibility
import org.koin.android.viewmodel.ext.android.viewModel

class VideoFragment : Fragment(R.layout.fragment_video) {

    private val viewModel: LoadViewModel by viewModel()
    private lateinit var video : Video
    /**
     * Null until playMovie or playTrailer builds a player, so every other method has to check for
     * null before using it.
     */
    private var player: SimpleExoPlayer? = null
    private var savedPosition: Long = 0
    private var isFullscreen = false
    private lateinit var type: VideoType
    /**
     * Used by HLS media sources to fetch the playlist and segments over HTTP. Because it is
     * public, it can be swapped before playMovie runs.
     */
    var dataSourceFactory: DataSource.Factory = DefaultHttpDataSourceFactory()
    private var currentPercent : Long = 0
    /**
     * Handler() with no Looper binds to the looper of the thread that constructs the fragment, so
     * the polling task runs on that thread.
     */
    private var handler : Handler = Handler()
    private lateinit var runnable : Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the "video" and "type" arguments must be present and Serializable of the cast type.
        // Otherwise requireArguments or the cast throws before any view exists.
        video = requireArguments().getSerializable("video") as Video
        FirebaseCrashlytics.getInstance().setCustomKey("video", "vi: ${video}")
        type = requireArguments().getSerializable("type") as VideoType
        // Zero means start from the beginning. Any other value is applied once, after the player
        // is prepared. A trailer neither resumes nor saves the film's position.
        if (type != VideoType.TRAILER) savedPosition = Prefs.instance.getSavedMoviePosition(video.videoid)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        if(type == VideoType.TRAILER) playTrailer() else getVideoUrl()
        setListeners()

        // Phones follow the device sensor, so turning the device produces landscape or portrait
        // configurations. TV orientation is left alone.
        if(!isTv(requireContext())) requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    private fun initView() {
        if(isTv(requireContext())) requireView().findViewById<ImageView>(R.id.btnFullscreen).invisible()
        else requireView().findViewById<ImageView>(R.id.btnFullscreen).visible()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireView().findViewById<PlayerView>(R.id.playerView).findViewById<ImageView>(R.id.exo_fullscreen_icon).setImageResource(R.drawable.ic_fullscreen_close)
            if(player != null && player?.videoFormat != null){
                // Converting height to Float makes this a real division. For example, 1920x1080
                // gives 1.777, which is above 1.77 and so zooms. A 4:3 stream at 1440x1080 gives
                // 1.33 and keeps the full height instead.
                val aspectRatio = (player!!.videoFormat!!.width / player!!.videoFormat!!.height.toFloat())
                if(aspectRatio > 1.77f){
                    requireView().findViewById<PlayerView>(R.id.playerView).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }else requireView().findViewById<PlayerView>(R.id.playerView).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            }
        } else {
            // Any non-landscape orientation restores the open icon and fits the video to the
            // screen width.
            requireView().findViewById<PlayerView>(R.id.playerView).findViewById<ImageView>(R.id.exo_fullscreen_icon).setImageResource(R.drawable.ic_fullscreen_open)
            requireView().findViewById<PlayerView>(R.id.playerView).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }
    }

    private fun getVideoUrl() {
        viewModel.getVideoLink(video.videoid)
        // The observer is tied to the view lifecycle, and an empty list is ignored. Each non-empty
        // emission rebuilds the player, because playMovie releases the previous one.
        viewModel.videoLink.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                playMovie(it[0])
            }
        })
    }

    // Polls playback progress every 5 seconds and reports the 60% and 100% marks
    private fun setPositionListener(){
        handler = Handler()
        runnable = Runnable {
            // Integer math truncates the result. A position of 3,600,000 ms in a 6,000,000 ms film
            // gives 60. The test below only passes at 100, which means the position must reach the
            // full duration.
            val percent = player!!.currentPosition * 100 / player!!.duration
            // Storing 60 means the 60 mark is reported at most once, and a jump past the end still
            // gets its 100 mark on the next poll.
            if(percent >= 60L && currentPercent < 60L){
                currentPercent = 60L
                sendStat(60)
                Log.e("Video", "60%")
            }else{
                if(percent > 99L && currentPercent != 100L) {
                    currentPercent = 100L
                    sendStat(100)
                    Log.e("Video", "100%")
                }
            }

            Log.e("Video", "percent: $percent")
            // The task reposts itself, so polling continues every 5000 ms until onDestroy removes
            // the runnable.
            handler.postDelayed(runnable, 5000)
        }
        // A zero delay runs the first check on the next pass of the looper rather than
        // synchronously.
        handler.postDelayed(runnable, 0)
    }

    private fun sendStat(percent: Int){
        // The view model receives only the mark, 60 or 100, and the video id, not the raw percent.
        viewModel.sendVideoStat(percent, video.videoid)
    }


    private fun playMovie(url: String) {
        // A player built for an earlier view of this fragment is let go first.
        player?.release()
        val trackSelector = DefaultTrackSelector(requireContext())
        player = SimpleExoPlayer.Builder(requireContext())
            .setTrackSelector(trackSelector)
            .build()
        requireView().findViewById<PlayerView>(R.id.playerView).player = player
        requireView().findViewById<PlayerView>(R.id.playerView).useController = true
        // The stream is always treated as HLS, so the link is expected to point at an HLS
        // playlist.
        val videoSource: MediaSource = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url))
        player!!.setMediaSource(videoSource)
        player!!.prepare()
        // The seek is requested right after prepare, so ExoPlayer starts loading from the saved
        // point rather than from zero.
        if(savedPosition != 0L){
            player!!.seekTo(savedPosition)
            savedPosition = 0
        }
        player!!.playWhenReady = true
        // Progress polling is started only for films, so trailers send no statistics.
        setPositionListener()
        player!!.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)
                // The view may be gone while the player lives on.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility(state == Player.STATE_BUFFERING)
            }
        })
    }

    private fun playTrailer() {
        player?.release()
        player = SimpleExoPlayer.Builder(requireContext()).build()
        requireView().findViewById<PlayerView>(R.id.playerView).player = player
        requireView().findViewById<PlayerView>(R.id.playerView).useController = true
        // The media type is left to ExoPlayer to infer from the URI. The trailer field must be
        // non-null, or this line throws.
        player!!.setMediaItem(MediaItem.fromUri(video.trailer!!))
        player!!.prepare()
        if(savedPosition != 0L){
            player!!.seekTo(savedPosition)
            savedPosition = 0
        }
        player!!.playWhenReady = true
        player!!.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)
                // The view may be gone while the player lives on.
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility(state == Player.STATE_BUFFERING)
            }
        })
    }

    private fun setListeners() {
        requireView().findViewById<ImageView>(R.id.btnFullscreen).setOnClickListener {
            // The flag starts false, so the first tap requests landscape and the next tap returns
            // to portrait.
            requireActivity().requestedOrientation = if (isFullscreen) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            isFullscreen = !isFullscreen
        }
        requireView().findViewById<ImageView>(R.id.imageForward).setOnClickListener {
            forward()
        }
        requireView().findViewById<ImageView>(R.id.imageRewind).setOnClickListener {
            rewind()
        }
    }

    private fun forward(){
        if(player != null){
            // Steps are in milliseconds: 10000 moves ten seconds ahead, and rewind moves ten
            // seconds back.
            player?.seekTo(player?.currentPosition!! + 10000)
        }
    }

    private fun rewind(){
        if(player != null){
            player?.seekTo(player?.currentPosition!! - 10000)
        }
    }

    override fun onPause() {
        super.onPause()
        // The player is paused, not released, so the buffered stream and position survive until
        // onResume sets playWhenReady again.
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        if(player != null) {
            // The position is read before release, since the released player can no longer be
            // used. Trailers skip saving, which matches onCreate skipping the restore.
            if (type != VideoType.TRAILER) Prefs.instance.saveMoviePosition(video.videoid, player?.currentPosition!!)
            player!!.playWhenReady = false
            player!!.release()
        }

        // Non-TV devices are put back to portrait on leaving, undoing the sensor orientation set
        // in onViewCreated.
        if(!isTv(requireContext()))requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The check avoids touching the lateinit runnable for trailers, where setPositionListener
        // never ran.
        if(::runnable.isInitialized)handler.removeCallbacks(runnable)
    }

    /**
     * Handles key codes forwarded to this fragment. Back and escape leave the screen, down shows
     * the controls, left and right seek by ten seconds, and the media keys change playWhenReady.
     */
    fun onKeyDown(keyCode: Int) {
        Log.e("TAG", "onKeyDown: $keyCode")
        when(keyCode){
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> findNavController().navigateUp()
            KeyEvent.KEYCODE_DPAD_DOWN -> requireView().findViewById<PlayerView>(R.id.playerView).showController()
            KeyEvent.KEYCODE_DPAD_RIGHT -> forward()
            KeyEvent.KEYCODE_DPAD_LEFT -> rewind()
            // Center and play-pause flip the current playWhenReady value, so one key both pauses
            // and resumes.
            KeyEvent.KEYCODE_DPAD_CENTER,  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> player?.playWhenReady = !(player?.playWhenReady?:true)
            KeyEvent.KEYCODE_MEDIA_PAUSE -> player?.playWhenReady = false
            KeyEvent.KEYCODE_MEDIA_PLAY -> player?.playWhenReady = true
        }
    }
}
