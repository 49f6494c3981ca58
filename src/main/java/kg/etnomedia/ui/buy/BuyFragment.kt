/*
 * Lets the user pay for a film or subscribe to a package with a chosen payment method. A tap
 * records the method and asks LoadViewModel for an order, and the orderBuy or orderSubscribe
 * LiveData delivers it back. The recorded method then picks the Pay24, MBank or web payment
 * screen. For the web flow, a result listener under RK_BUY is registered after navigating, and its
 * outcome is shown in a dialog. currentPaymentMethod is the state shared between the click and the
 * observers.
 */
package kg.etnomedia.ui.buy

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kg.etnomedia.R
import kg.etnomedia.enums.PaySystem
import kg.etnomedia.enums.PaymentMethod
import kg.etnomedia.models.Order
import kg.etnomedia.models.Package
import kg.etnomedia.models.Video
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.toast
import org.koin.android.viewmodel.ext.android.getViewModel

/**
 * Both result listeners below register under this key.
 */
const val RK_BUY = "rk_buy"

class BuyFragment : Fragment(R.layout.fragment_buy) {

    private val viewModel: LoadViewModel by lazy { getViewModel() }

    private var currentPaymentMethod: PaymentMethod? = null
    private var video: Video? = null
    private var pkg: Package? = null
    private lateinit var progressDialog: ProgressDialog

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A video argument makes this a purchase and takes precedence in getOrderId; otherwise a
        // package argument makes it a subscription. progressDialog must exist before initList and
        // initViewModel, because clicks and observers show and dismiss it.
        video = arguments?.getSerializable("video") as Video?
        pkg = arguments?.getSerializable("package") as Package?
        progressDialog = ProgressDialog(requireActivity())
        initList()
        initViewModel()
    }

    private fun initList() {
        val adapter = BuyAdapter(requireContext()) {
            handleClick(it)
        }
        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
    }

    private fun handleClick(payment: PaymentMethod) {
        currentPaymentMethod = payment
        // PAY24 and MBANK both request under BS. Every other method, such as ELSOM or BALANCE,
        // requests under PAYBOX.
        when (payment) {
            PaymentMethod.PAY24 -> getOrderId(PaySystem.BS)
            PaymentMethod.MBANK -> getOrderId(PaySystem.BS)
            else -> getOrderId(PaySystem.PAYBOX)
        }
    }

    private fun initViewModel() {
        // Each observer first closes the progress dialog opened by getOrderId. viewLifecycleOwner
        // stops delivery once the view is destroyed.
        viewModel.orderBuy.observe(viewLifecycleOwner) { order ->
            progressDialog.dismiss()
            // Any method other than PAY24 and MBANK, including null, goes to the web payment
            // screen.
            when (currentPaymentMethod) {
                PaymentMethod.PAY24 -> buyPay24(order)
                PaymentMethod.MBANK -> buyMBank(order)
                else -> buyViaPaybox(order)
            }
        }
        viewModel.orderSubscribe.observe(viewLifecycleOwner) { order ->
            progressDialog.dismiss()
            when (currentPaymentMethod) {
                PaymentMethod.PAY24 -> subscribePay24(order)
                PaymentMethod.MBANK -> subscribeMBank(order)
                else -> subscribePayBox(order)
            }
        }
        // The exception is recorded in Crashlytics and its message is toasted, with a fixed
        // fallback text when the message is null.
        viewModel.error.observe(viewLifecycleOwner) { e ->
            progressDialog.dismiss()
            FirebaseCrashlytics.getInstance().recordException(e)
            toast(
                requireContext(),
                e.message
                    ?: "Ошибка получения данных. Попробуйте позже."
            )
        }
    }

    private fun getOrderId(paySystem: PaySystem) {
        // If neither argument is set, nothing is requested and no progress dialog appears.
        if (video != null) {
            progressDialog.show()
            viewModel.createOrder(video!!, paySystem)
        } else if (pkg != null) {
            progressDialog.show()
            viewModel.subscribe(pkg!!, paySystem)
        }
    }

    private fun buyPay24(order: Order) {
        val args = Bundle()
        args.putString("title", getString(R.string.buy))
        args.putSerializable("order", order)
        findNavController().navigate(R.id.pay24Fragment, args)
    }

    private fun subscribePay24(order: Order) {
        val args = Bundle()
        args.putString(
            "title", getString(R.string.subscribe)
        )
        args.putSerializable("order", order)
        findNavController().navigate(R.id.pay24Fragment, args)
    }

    private fun buyMBank(order: Order) {
        val args = Bundle()
        args.putString("title", getString(R.string.buy))
        args.putSerializable("order", order)
        findNavController().navigate(R.id.MBankFragment, args)
    }

    private fun subscribeMBank(order: Order) {
        val args = Bundle()
        args.putString(
            "title", getString(R.string.subscribe)
        )
        args.putSerializable("order", order)
        findNavController().navigate(R.id.MBankFragment, args)
    }

    private fun subscribePayBox(order: Order) {
        val args = Bundle()
        args.putString(
            "title", getString(R.string.subscribe)
        )
        args.putSerializable("order", order)
        findNavController().navigate(R.id.webViewFragment, args)
        // The listener is registered after navigating. A later registration under the same key
        // replaces it, so only the latest purchase or subscribe handler reacts.
        initSubscribeFragmentResultListener()
    }

    private fun buyViaPaybox(order: Order) {
        val args = Bundle()
        args.putString("title", getString(R.string.buy))
        args.putSerializable("order", order)
        findNavController().navigate(R.id.webViewFragment, args)
        initBuyFragmentResultListener()
    }

    /**
     * Reads the boolean "success"; false or absent counts as failure and shows a fixed error text.
     */
    private fun initBuyFragmentResultListener() {
        setFragmentResultListener(RK_BUY) { _, bundle ->
            if (bundle.getBoolean("success")) {
                showAlert("Фильм успешно куплен")
            } else {
                showErrorAlert("Ошибка оплаты")
            }
        }
    }

    /**
     * Unlike the purchase case, a failure shows the result's "message" string, which may be null.
     */
    private fun initSubscribeFragmentResultListener() {
        setFragmentResultListener(RK_BUY) { _, bundle ->
            if (bundle.getBoolean("success")) {
                showAlert("Вы успешно подключили подписку")
            } else {
                showErrorAlert(bundle.getString("message"))
            }
        }
    }

    /**
     * Confirming a success dialog navigates up, out of this screen.
     */
    private fun showAlert(message: String) {
        AlertDialog.Builder(
            requireContext(),
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setMessage(message)
            .setPositiveButton(
                R.string.ok
            ) { _, _ ->
                findNavController().navigateUp()
            }
            .show()
    }

    /**
     * The error dialog only closes, which leaves the user here to pick another method.
     */
    private fun showErrorAlert(message: String?) {
        AlertDialog.Builder(
            requireContext(),
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
