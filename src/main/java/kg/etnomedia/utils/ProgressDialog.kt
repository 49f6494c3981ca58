/*
 * Wraps an AlertDialog built around the progress layout and made non-cancelable, so back presses
 * and outside touches do not close it. Callers toggle it with show, hide or dismiss and can reveal
 * its text line with setText.
 */
package kg.etnomedia.utils

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kg.etnomedia.R

class ProgressDialog(activity: Activity) {

    private val dialog: Dialog
    private val view: View

    init {
        val builder = AlertDialog.Builder(activity)
        view = activity.layoutInflater.inflate(R.layout.progress, null)
        builder.setCancelable(false)
        builder.setView(view)
        dialog = builder.create()
    }

    fun show() {
        dialog.show()
    }

    /**
     * True shows the dialog; false dismisses it rather than hiding it.
     */
    fun show(show: Boolean) {
        if (show) {
            show()
        } else {
            dismiss()
        }
    }

    fun hide() {
        dialog.hide()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun setText(text: String) {
        // The text view is made visible before it is filled, whatever its visibility in the
        // layout.
        view.findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.textView).text = text
    }

    private fun setText(resId: Int) {
        view.findViewById<TextView>(R.id.textView).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.textView).setText(resId)
    }
}
