/*
 * Phone-UI helpers shared by the video tests: reading and tapping a child view, opening the
 * categories tab, searching, and opening a video's details. details chains categories, search and
 * a tap on the first result, and waits at each step. search finds editSearch on the activity, so
 * the screen showing must contain that field.
 */
package kg.etnomedia.video

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kg.etnomedia.MainActivity
import kg.etnomedia.R
import kg.etnomedia.item
import kg.etnomedia.shown
import kg.etnomedia.ui.categories.CategoriesFragment
import kg.etnomedia.ui.home.tabs.VideoAdapter
import kg.etnomedia.ui.video.VideoDetailsFragment
import kg.etnomedia.waitUntil

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
fun View.tap(id: Int) = findViewById<View>(id).performClick()

/** Bottom navigation → categories; returns the screen once its list has come. */
fun MainActivity.categories(): CategoriesFragment {
    findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_categories
    // The fragment can be shown before its list has an adapter, so both are awaited.
    waitUntil { shown is CategoriesFragment && findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
    return shown as CategoriesFragment
}

fun MainActivity.search(query: String) {
    val edit = findViewById<EditText>(R.id.editSearch)
    edit.setText(query)
    // Setting the text alone does not search; the editor action does.
    edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
}

/** Categories → search [query] → taps the first result. */
fun MainActivity.details(query: String): VideoDetailsFragment {
    categories()
    search(query)
    val list = findViewById<RecyclerView>(R.id.recyclerView)
    // Before results arrive the list holds the categories adapter; the safe cast gives null and so
    // 0, and the wait only ends once a VideoAdapter has items.
    waitUntil { (list.adapter as? VideoAdapter)?.itemCount ?: 0 > 0 }
    list.item(0).performClick()
    waitUntil { shown is VideoDetailsFragment }
    return shown as VideoDetailsFragment
}
