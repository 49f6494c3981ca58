/*
 * TV tests open a video from the home's exclusive row, start it, and press remote keys through
 * MainActivity.dispatchKeyEvent as the system would. They then check seeking, pausing, the
 * controller and back on the player. A guest on a paid video gets the TV dialog, whose login
 * button opens LoginTvFragment. player waits for a real duration, so the position checks run on a
 * loaded playlist.
 */
package kg.etnomedia.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.time.Duration
import kg.etnomedia.Backend
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.ui.video.VideoFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** TV video details → the player, driven by the remote's keys through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvVideoTest {

    private fun MainActivity.openFromExclusive(videoId: Int): VideoDetailsTvFragment {
        // The id must be in the featured list; otherwise indexOfFirst gives -1 and no view holder
        // is found.
        rv(R.id.recyclerViewExclusive).clickItem(Prefs.instance.getHomePageData()!!.featured.indexOfFirst { it.videoid == videoId })
        // The type waited for is inferred from the return type.
        return waitFor()
    }

    /** The player once the stand-in's playlist is read (its duration known). */
    private fun MainActivity.player(): Player {
        waitFor<VideoFragment>()
        val view = view(R.id.playerView) as PlayerView
        waitUntil { view.player != null }
        // Until the playlist is read, ExoPlayer reports its duration as C.TIME_UNSET, which is
        // negative, so the main looper is advanced in 50 ms steps until the duration turns
        // positive.
        while (view.player!!.duration <= 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return view.player!!
    }

    /** A press of a remote's key: down then up, through the activity's window as the system sends it. */
    private fun MainActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // The down and up events are sent as one press each time.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun freeVideoPlaysAndDpadRightSeeks() {
        val backend = Backend.fresh()
        val activity = launchTv()
        activity.openFromExclusive(203)
        // The details screen fetches the video by id before its title is checked.
        waitUntil { backend.log.any { it.startsWith("GET /api/videos/list/203") } }
        assertEquals("Дорога к Сон-Кулю", (activity.view(R.id.textTitle) as TextView).text)
        activity.view(R.id.btnMovie).performClick()

        val player = activity.player()
        assertTrue(backend.log.any { it.startsWith("GET /api/stream/203") })
        // Hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.view(R.id.btnFullscreen).visibility) // no fullscreen button on TV
        val at = player.currentPosition
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // One right press seeks exactly 10 s: from position p to p + 10000 ms.
        assertEquals(at + 10000, player.currentPosition)
    }

    @Test
    fun remoteKeysMapToPlayerActionsAndPaidVideoAsksGuestToSignIn() {
        Backend.fresh()
        val activity = launchTv()
        activity.openFromExclusive(201) // pay per view, with a trailer
        activity.view(R.id.btnTrailer).performClick()
        val player = activity.player()
        val at = player.currentPosition
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        // +10000 then -10000 brings the position back to where it was.
        assertEquals(at, player.currentPosition)
        val playing = player.playWhenReady
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The centre key flips playWhenReady, and play/pause flips it back.
        assertEquals(!playing, player.playWhenReady)
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(playing, player.playWhenReady)
        val playerView = activity.view(R.id.playerView) as PlayerView
        playerView.hideController()
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // With the controller hidden, a down press shows it again.
        assertTrue(playerView.isControllerVisible)
        activity.key(KeyEvent.KEYCODE_ESCAPE) // the player goes back itself
        activity.waitFor<VideoDetailsTvFragment>()
        // Escape leaves the player for the details screen without finishing the activity.
        assertFalse(activity.isFinishing)

        // A guest on a paid video: the TV dialog offers sign-in, which opens the TV login.
        activity.view(R.id.btnMovie).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.btnBuy).visibility)
        assertEquals(activity.getString(R.string.alert_buy_no_auth), dialog.findViewById<TextView>(R.id.textMessage).text.toString())
        dialog.findViewById<Button>(R.id.btnLogin).performClick()
        activity.waitFor<LoginTvFragment>()
        // Opening the login screen also dismisses the dialog.
        assertFalse(dialog.isShowing)
    }
}
