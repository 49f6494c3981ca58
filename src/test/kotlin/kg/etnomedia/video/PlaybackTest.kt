/*
 * Drives film 205 through the player under Robolectric against the test backend, covering the
 * trailer, the film, the player controls, the watch statistics and the saved position. Every step
 * that needs the player or the network waits through play, which advances the main looper's clock,
 * then sleeps for real, until a condition holds. open taps a button on the details screen and
 * returns the player its PlayerView received, so the test must be on a VideoDetailsFragment before
 * each call.
 */
package kg.etnomedia.video

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.ImageView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.time.Duration
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.launchHome
import kg.etnomedia.shown
import kg.etnomedia.ui.video.VideoDetailsFragment
import kg.etnomedia.ui.video.VideoFragment
import kg.etnomedia.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /** Lets the player's threads and the app's 5 s poll run until [done] holds. */
    private fun play(done: () -> Boolean) {
        // 300 rounds of 100 ms allow up to 30 s of main-looper time, plus 10 ms of real sleep per
        // round, before the wait fails.
        repeat(300) {
            // Runs every main-thread task due within the next 100 ms of the paused looper clock,
            // so delayed posts get to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // Work on other threads does not move with the looper clock, so a short real sleep
            // lets it progress before the next check.
            Thread.sleep(10)
        }
        throw AssertionError("player did not get there")
    }

    /**
     * Precondition: the shown fragment is a VideoDetailsFragment, otherwise the cast fails. The
     * wait ends only once a PlayerView player exists, so the returned value is not null.
     */
    private fun MainActivity.open(button: Int): Player {
        (shown as VideoDetailsFragment).requireView().tap(button)
        play { shown is VideoFragment && findViewById<PlayerView>(R.id.playerView).player != null }
        return findViewById<PlayerView>(R.id.playerView).player!!
    }

    /**
     * Only the secure and fullscreen bits are kept, so other window flags never change the result,
     * and 0 means neither is set.
     */
    private val MainActivity.flags get() = window.attributes.flags and (FLAG_SECURE or FLAG_FULLSCREEN)

    @Test
    fun playsTheBackendLinkSendsStatsOnceAndResumesFromTheSavedPosition() {
        val backend = Backend.fresh()
        val activity = launchHome()
        activity.details("Смешные каникулы")

        // The trailer comes from the video itself; where it stopped is no place in the film.
        var player = activity.open(R.id.btnTrailer)
        assertEquals("${backend.baseUrl}/hls/205/trailer.m3u8", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        player.seekTo(5_000)
        activity.onBackPressed()
        play { activity.shown is VideoDetailsFragment }
        assertEquals(0L, Prefs.instance.getSavedMoviePosition(205))
        player = activity.open(R.id.btnMovie)
        assertEquals(FLAG_SECURE or FLAG_FULLSCREEN, activity.flags)
        assertEquals("${backend.baseUrl}/hls/205/index.m3u8", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // 92 minutes is 5 520 000 ms, and the duration is known only after the playlist has been
        // fetched.
        play { backend.log.contains("GET /hls/205/index.m3u8") && player.duration == 92 * 60_000L }
        // Over the whole log so far, with the trailer open included, the stream record was
        // requested exactly once.
        assertEquals(listOf("GET /api/stream/205"), backend.log.filter { it.startsWith("GET /api/stream") })

        // Forward moves the position from 0 to 10 000 ms, and rewind brings it back to 0.
        activity.window.decorView.tap(R.id.imageForward)
        assertEquals(10_000L, player.currentPosition)
        activity.window.decorView.tap(R.id.imageRewind)
        assertEquals(0L, player.currentPosition)
        activity.window.decorView.tap(R.id.btnFullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // onConfigurationChanged is called by hand with a landscape copy of the current
        // configuration, so the icon check below sees the landscape state.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = ORIENTATION_LANDSCAPE })
        assertEquals(R.drawable.ic_fullscreen_close, shadowOf(activity.findViewById<ImageView>(R.id.exo_fullscreen_icon).drawable).createdFromResId)
        activity.window.decorView.tap(R.id.btnFullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // 60 % and 100 % are each reported once, whatever the polls after them see.
        fun stats() = backend.log.filter { it.startsWith("POST /api/videos/stats") }
        // 65 % of 5 520 000 ms is 3 588 000 ms, which is past 60 % but short of the end, so one
        // report is expected.
        player.seekTo(player.duration * 65 / 100)
        play { stats().size == 1 }
        player.seekTo(player.duration)
        play { stats().size == 2 }
        // 11 s more of looper time lets the periodic poll run again at the end, and the last
        // assertion shows those polls add no report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))

        // Leaving saves the position; the next open resumes from it.
        player.seekTo(1_234_000)
        activity.onBackPressed()
        play { activity.shown is VideoDetailsFragment }
        assertEquals(0, activity.flags)
        assertEquals(1_234_000L, Prefs.instance.getSavedMoviePosition(205))
        player = activity.open(R.id.btnMovie)
        assertEquals(1_234_000L, player.currentPosition)
        // Only reports for video 205 are kept, and each event_value is read from its JSON body, so
        // the list must be exactly 60 then 100.
        assertEquals(listOf("60", "100"), stats().filter { it.contains("\"video_id\":205") }.map { Regex("\"event_value\":(\\d+)").find(it)!!.groupValues[1] })
    }
}
