/*
 * Shows the signed-in user's subscription. It asks the shared LoadViewModel for the subscription
 * using the stored user's id. It then observes the view model's loading flag to drive the progress
 * bar, and its user-with-subscription result to fill a card or show an empty view. Both the card
 * and the empty view start hidden, so only the progress bar can appear until a result arrives.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import kg.etnomedia.R
import kg.etnomedia.models.Subscription
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.Prefs
import kg.etnomedia.utils.gone
import kg.etnomedia.utils.visible
import kg.etnomedia.utils.visibility
import org.koin.android.viewmodel.ext.android.viewModel

class MySubscriptionFragment : Fragment(R.layout.fragment_my_subscription) {

    private val viewModel: LoadViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hide both outcomes up front; initView later reveals exactly one of them.
        requireView().findViewById<CardView>(R.id.viewSubscription).gone()
        requireView().findViewById<LinearLayout>(R.id.viewEmpty).gone()
        // Requesting before observing still works because LiveData hands its latest value to an
        // observer when it starts observing.
        loadProfile()
        initViewModel()
    }

    private fun initViewModel() {
        viewModel.dataLoading.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility(it)
        })
        viewModel.userWithSubscription.observe(viewLifecycleOwner, Observer {
            initView(it.subscription)
        })
    }

    /**
     * A null subscription selects the empty view; otherwise the package name and both dates are
     * formatted into their string resources.
     */
    private fun initView(data: Subscription? = null) {
        if (data == null) {
            requireView().findViewById<LinearLayout>(R.id.viewEmpty).visible()
            requireView().findViewById<CardView>(R.id.viewSubscription).gone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.viewEmpty).gone()
            requireView().findViewById<CardView>(R.id.viewSubscription).visible()
            requireView().findViewById<TextView>(R.id.textTitle).text = getString(R.string.package_name, data.package_name)
            requireView().findViewById<TextView>(R.id.textStartDate).text = getString(R.string.start_date, data.start_date)
            requireView().findViewById<TextView>(R.id.textEndDate).text = getString(R.string.end_date, data.end_date)
        }
    }

    private fun loadProfile() {
        // With no stored user nothing is requested, so both views stay hidden.
        Prefs.instance.user?.let {
            viewModel.getMySubscription(it.userid)
        }
    }
}
