/*
 * Lists packages from LoadViewModel and passes the tapped one to buyFragment. The first time the
 * view is created it requests packages and colours part of the description. Each time the view is
 * created it observes viewModel.packages, and every emission builds a new PackagesAdapter whose
 * click callback navigates with that Package.
 */
package kg.etnomedia.ui.buy

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import kg.etnomedia.R
import kg.etnomedia.models.Package
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.ui.video.PackagesAdapter
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.view.BaseFragment
import org.koin.android.viewmodel.ext.android.viewModel

class SubscribeFragment : BaseFragment() {
    private var progressDialog: ProgressDialog? = null
    private val viewModel: LoadViewModel by viewModel<LoadViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = getPersistentView(inflater, container, savedInstanceState, R.layout.fragment_subscribe)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // hasInitializedRootView comes from BaseFragment, so the package request and text styling
        // run once even when onViewCreated runs again for a reused view.
        if (!hasInitializedRootView) {
            hasInitializedRootView = true
            loadPackages()
            initView()
        }
        // The observer is outside the guard because viewLifecycleOwner is new for each view and
        // ends with it.
        initViewModel()
    }


    private fun initViewModel() {
        viewModel.packages.observe(viewLifecycleOwner, Observer {
            initList(it)
        })
    }

    private fun initList(list: List<Package>) {
        val adapter = PackagesAdapter(requireContext(), list) {
            subscribe(it)
        }
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recyclerView.adapter = adapter
    }

    private fun loadPackages() {
        viewModel.getPackages()
    }

    private fun subscribe(pkg: Package) {
        val bundle = Bundle().apply {
            // putSerializable requires Package to be Serializable, and the buy screen reads it
            // back under the "package" key.
            putSerializable("package", pkg)
        }
        findNavController().navigate(R.id.buyFragment, bundle)

    }

    private fun initView() {
        progressDialog = ProgressDialog(requireActivity())


        val string = getString(R.string.subscribe_desc)
        val spannable = SpannableString(string)
        val greenColor = ContextCompat.getColor(requireContext(), R.color.green)
        // Colours characters 105 to 111; subscribe_desc must be at least 112 characters long or
        // setSpan throws IndexOutOfBoundsException.
        spannable.setSpan(
            ForegroundColorSpan(greenColor),
            105,
            112,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<TextView>(R.id.textDesc).setText(spannable, TextView.BufferType.SPANNABLE)
    }

}
