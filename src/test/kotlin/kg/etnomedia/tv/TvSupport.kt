package kg.etnomedia.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.launchMain
import kg.etnomedia.shown
import kg.etnomedia.utils.Prefs
import kg.etnomedia.waitFor
import kg.etnomedia.waitUntil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as a television host does (with @Config(qualifiers = "television")): TV mode type, then MainActivity. */
fun launchTv(): MainActivity {
    val uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
    shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    val activity = launchMain()
    waitUntil { Prefs.instance.getHomePageData() != null }
    activity.waitFor<MainTvFragment>()
    return activity
}

fun MainActivity.view(id: Int): View = shown!!.requireView().findViewById(id)

fun MainActivity.rv(id: Int) = view(id) as RecyclerView

/** Picks a bottom-menu item, as the centre key on it does. */
fun MainActivity.pick(item: Int) {
    findViewById<BottomNavigationView>(R.id.navView).selectedItemId = item
}

/** Lays the list out so it creates its item views. */
fun RecyclerView.laidOut(height: Int = 3000) = apply {
    measure(makeMeasureSpec(1280, EXACTLY), makeMeasureSpec(height, EXACTLY))
    layout(0, 0, 1280, height)
}

fun RecyclerView.item(pos: Int): View {
    laidOut().scrollToPosition(pos)
    return laidOut().findViewHolderForAdapterPosition(pos)!!.itemView
}

/** Clicks an item where the D-pad focus sits: its viewSelect frame, else the item itself. */
fun RecyclerView.clickItem(pos: Int) = item(pos).let { it.findViewById<View>(R.id.viewSelect) ?: it }.performClick()
