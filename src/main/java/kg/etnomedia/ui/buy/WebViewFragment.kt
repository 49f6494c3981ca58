/*
 * Opens the payment page for an Order in a WebView and reports the result to the screen that
 * opened it. onViewCreated loads order.pg_redirect_url with JavaScript on and the cache cleared,
 * and it shows load progress in a ProgressBar. It also intercepts navigation: URLs containing
 * "success" or "failure" end the flow through handleResult, and other URLs load in the same
 * WebView.
 */
package kg.etnomedia.ui.buy

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import kg.etnomedia.R
import kg.etnomedia.models.Order

class WebViewFragment : Fragment(R.layout.fragment_web_view) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val order = requireArguments().getSerializable("order") as Order

        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // Passing true also clears disk cache files, so each payment page loads fresh.
        requireView().findViewById<WebView>(R.id.webView).clearCache(true)

        requireView().findViewById<WebView>(R.id.webView).loadUrl(order.pg_redirect_url)

        requireView().findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
                // Progress runs from 0 to 100, so the bar stays visible with the current value
                // until the page reports 100, then it is hidden.
                if (progress < 100) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                requireView().findViewById<ProgressBar>(R.id.progressBar).progress = progress
            }

        }

        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.e("TAG", "shouldOverrideUrlLoading $url")
                if (url == null) return false
                // A plain substring test checked before "failure", so a URL containing both words
                // counts as success.
                if (url.contains("success")) {
                    Log.e("TAG", "success $url")
                    handleResult(true)
                    view?.loadUrl("about:blank")
                } else if (url.contains("failure")) {
                    Log.e("TAG", "failure $url")
                    handleResult(false)
                    view?.loadUrl("about:blank")
                } else {
                    view?.loadUrl(url)
                }
                // Returning true for every non-null URL stops the WebView from following links on
                // its own; other URLs are reloaded explicitly above.
                return true
            }
        }
    }

    private fun handleResult(success: Boolean) {
        val bundle = Bundle().apply {
            putBoolean("success", success)
        }
        // Listeners read the outcome from the "success" boolean of the RK_BUY result, then this
        // screen is popped.
        setFragmentResult(RK_BUY, bundle)
        findNavController().navigateUp()
    }

    override fun onPause() {
        super.onPause()
        // Removing the chrome client stops progress callbacks from reaching the ProgressBar after
        // pause.
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = null

    }
}
