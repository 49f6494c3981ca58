/*
 * Extension and top-level helpers for UI work: showing and hiding the soft keyboard, setting view
 * visibility, and loading images through Glide with crop or rounded-corner transforms. Further
 * helpers convert dp to pixels, turn parts of a Gson JsonObject into lists of Video or Series, and
 * show toasts and alerts, strike text through, move focus and check for a TV. Each JSON helper
 * walks a fixed key path to one array, lets Gson map it to a model array and copies that into an
 * ArrayList. getPixel reads density from App.context, so that context must exist before rounded
 * images load.
 */
package kg.etnomedia.utils

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.JsonObject

import kg.etnomedia.App
import kg.etnomedia.R
import kg.etnomedia.models.Series
import kg.etnomedia.models.Video

import kotlin.math.roundToInt

fun EditText.showKeyboard() {
    // Focus is requested first because showSoftInput acts on the view that holds input focus.
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun Fragment.hideKeyboard() {
    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the focused view's window token, and falls back to the token of a new, unattached View
    // when nothing has focus.
    imm.hideSoftInputFromWindow(activity?.currentFocus?.windowToken ?: View(activity).windowToken, 0)
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.visibility(visible: Boolean) {
    // Hidden views use GONE, so unlike invisible() they also give up their layout space.
    visibility = when(visible) {
        true -> View.VISIBLE
        else-> View.GONE
    }
}

fun EditText.clear() {
    setText("")
}

fun ImageView.loadImage(context: Context, url: String) {
    Glide.with(context)
        .load(url)
        .centerCrop()
        .into(this)
}

fun ImageView.loadAvatar(context: Context, url: String) {
    Glide.with(context)
        .load(url)
        .circleCrop()
        .into(this)
}

fun ImageView.loadLogo(context: Context, url: String?) {
    Glide.with(context)
        .load(url)
        .centerCrop().fitCenter()
        .into(this)
}

fun ImageView.loadImageRounded(context: Context, url: String) {
    Glide.with(context)
        .load(url)
        .centerCrop()
        .apply(RequestOptions.bitmapTransform(RoundedCorners(getPixel(4))))
        .into(this)
}

fun ImageView.loadImageRounded(context: Context, resId: Int) {
    Glide.with(context)
        .load(resId)
        .centerCrop()
        .apply(RequestOptions.bitmapTransform(RoundedCorners(getPixel(4))))
        .into(this)
}

fun getPixel(dp: Int): Int {
    val density = App.context.resources.displayMetrics.densityDpi
    // Scales by densityDpi over the 160 dpi baseline and rounds: 4 dp at 480 dpi gives 4 * 3.0 =
    // 12 px, and at 240 dpi gives 4 * 1.5 = 6 px.
    return (dp * (density.toFloat()/DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
}

fun JsonObject.toObject(categoryId: String): ArrayList<Video> {
    // Expects "category_videos" to map each category id directly to an array of videos.
    val json = this.getAsJsonObject("category_videos").getAsJsonArray(categoryId)
    val array = Gson().fromJson(json, Array<Video>::class.java)
    val result = arrayListOf<Video>()
    result.addAll(array.toList())
    return result
}

fun JsonObject.toObjectPaged(categoryId: String): ArrayList<Video> {
    // Expects each category id to hold an object whose "data" array carries the videos, as in
    // {"category_videos": {"5": {"data": [...]}}}.
    val json = this.getAsJsonObject("category_videos")
        .getAsJsonObject(categoryId)
        .getAsJsonArray("data")
    val array = Gson().fromJson(json, Array<Video>::class.java)
    val result = arrayListOf<Video>()
    result.addAll(array.toList())
    return result
}

fun JsonObject.toObjectFromCast(): ArrayList<Video> {
    val json = this.getAsJsonObject("cast_videos").getAsJsonArray("data")
    val array = Gson().fromJson(json, Array<Video>::class.java)
    val result = arrayListOf<Video>()
    result.addAll(array.toList())
    return result
}

fun JsonObject.toObjectFromOnlyFree(): ArrayList<Video> {
    val json = this.getAsJsonObject("only_free").getAsJsonArray("data")
    val array = Gson().fromJson(json, Array<Video>::class.java)
    val result = arrayListOf<Video>()
    result.addAll(array.toList())
    return result
}

fun JsonObject.toObjectFromTrending(): ArrayList<Video> {
    val json = this.getAsJsonObject("trending").getAsJsonArray("data")
    val array = Gson().fromJson(json, Array<Video>::class.java)
    val result = arrayListOf<Video>()
    result.addAll(array.toList())
    return result
}

fun JsonObject.toSeriesObject(): ArrayList<Series> {
    val json = this.getAsJsonArray("series_by_id")
    val array = Gson().fromJson(json, Array<Series>::class.java)
    val result = arrayListOf<Series>()
    result.addAll(array.toList())
    return result
}

fun JsonObject.toObject(): ArrayList<Video> {
    // Reads the top-level "data" array of this object itself.
    val json = this.getAsJsonArray("data")
    val array = Gson().fromJson(json, Array<Video>::class.java)
    val result = arrayListOf<Video>()
    result.addAll(array.toList())
    return result
}

fun Fragment.toast(context: Context, message: String): Toast {
    // The toast is shown at once and also returned, so the caller keeps a handle to it.
    val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

fun Fragment.alertMovie(context: Context, msg: String) {
    // Uses the platform's device-default alert theme, not the app theme; the OK button has no
    // listener and only closes the dialog.
    AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setMessage(msg)
        .setPositiveButton(R.string.ok, null)
        .show()
}

fun TextView.strike(text: String) {
    val spannableString = SpannableStringBuilder(text)
    // The span runs from 0 to the full length, so the whole text is struck through.
    spannableString.setSpan(StrikethroughSpan(), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.setText(spannableString)
}

fun EditText.focusNext(nextFocusView: View) {
    setOnEditorActionListener { textView, actionId, keyEvent  ->
        if ( actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_NEXT
            || actionId == EditorInfo.IME_ACTION_GO
            || (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
            nextFocusView.requestFocus()
        }
        // Returning false leaves the event unconsumed, so the default editor action still runs
        // after focus moves.
        return@setOnEditorActionListener false
    }
}

fun isTv(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    // Only the UI mode type decides the result; the log lines record which case was found.
    if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        Log.d("TAG", "Running on a TV Device")
    } else {
        Log.d("TAG", "Running on a non-TV Device")
    }
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
