/*
 * Hosts the navigation graph and adjusts the window for each destination. Navigation is wired once
 * per creation: in onCreate on a fresh start, or in onRestoreInstanceState after a restore. From
 * then on, every destination change sets the toolbar, the bottom bar and the fullscreen state
 * together. While the video player is the shown fragment, key presses are forwarded to it.
 */
package kg.etnomedia

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import kg.etnomedia.ui.video.VideoFragment
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.visible
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)
        // On a restore, setupNavigation runs from onRestoreInstanceState instead, so it is never
        // wired twice.
        if (savedInstanceState == null) setupNavigation()

        // When an update is due, loadFragment is opened on top of the start destination. A restored
        // activity keeps its restored back stack.
        if (savedInstanceState == null && Prefs.instance.isTimeToUpdate()) navController.navigate(R.id.loadFragment)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupNavigation()
    }

    private fun handleDeepLink(intent: Intent?) {
        intent?.data?.let {
            val arguments = Bundle()
            arguments.putString("uri", it.toString())
        }
    }

    private fun setupNavigation() {
        // The layout must contain this nav host; if it is missing, the !! throws here.
        val navHost = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        navController = navHost.findNavController()

        val destinations = setOf(
            R.id.navigation_home,
            R.id.navigation_categories,
            R.id.navigation_profile,
            R.id.navigation_about
        )
        // These four tabs are top-level, so the action bar shows no up arrow on them, and no
        // drawer is attached.
        val appBarConfiguration = AppBarConfiguration.Builder(destinations)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)

        navView.setupWithNavController(navController)

        // The listener also fires for the current destination when it is added, so the views match
        // from the first screen on.
        navController.addOnDestinationChangedListener { _, destination, arguments ->
            setToolbar(destination, arguments)
            setNavView(destination)
            setFullscreen(destination)
        }
    }

    private fun setFullscreen(destination: NavDestination) {
        // Only the video player is fullscreen. FLAG_SECURE also blocks screenshots and screen
        // capture while it shows. Both flags are cleared on every other destination.
        if (arrayOf(
                R.id.videoFragment
            ).contains(destination.id)
        ) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun setNavView(destination: NavDestination) {
        // The bottom bar appears only on the four top-level tabs.
        if (arrayOf(
                R.id.navigation_home,
                R.id.navigation_categories,
                R.id.navigation_profile,
                R.id.navigation_about
            ).contains(destination.id)
        ) {
            navView.visible()
        } else {
            navView.gone()
        }
    }

    private fun setToolbar(destination: NavDestination, arguments: Bundle?) {
        // The toolbar is hidden on these destinations. Elsewhere, a "title" argument wins: a
        // screen opened with title "Music" shows Music, and without that argument the graph label
        // is used.
        if (arrayOf(
                R.id.loadFragment,
                R.id.navigation_home,
                R.id.videoDetailsFragment,
                R.id.videoFragment,
                R.id.navigation_categories,
                R.id.navigation_profile,
                R.id.navigation_about
            ).contains(destination.id)
        ) {
            toolbar.gone()
        } else {
            toolbar.visible()
            supportActionBar?.title = arguments?.getString("title") ?: destination.label
        }
    }

    // While the player shows, the remote's keys go to it; it goes back itself on BACK and ESCAPE.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The primaryNavigationFragment of the nav host's child manager is the fragment that
        // navigation currently shows.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            ?.childFragmentManager?.primaryNavigationFragment
        if (fragment is VideoFragment) {
            fragment.onKeyDown(keyCode)
            // Other keys still reach super after the player has seen them.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Pops the back stack and returns false when there is nothing to go up to.
        return navController.navigateUp()
    }
}
