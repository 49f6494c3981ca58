/*
 * Shows the pay_code of the Order passed under the "order" argument, and a tap on the paid button
 * only opens a fixed confirmation dialog; nothing is sent or checked.
 */
package kg.etnomedia.ui.buy

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import kg.etnomedia.R
import kg.etnomedia.models.Order

class MBankFragment : Fragment(R.layout.fragment_m_bank) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, and the cast
        // throws if "order" is absent or holds something other than an Order.
        val order = requireArguments().getSerializable("order") as Order
        requireView().findViewById<TextView>(R.id.textCode).text = order.pay_code

        requireView().findViewById<Button>(R.id.btnIvePaid).setOnClickListener {
            showAlert()
        }
    }

    private fun showAlert() {
        AlertDialog.Builder(
            requireContext(),
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle("Спасибо за оплату!")
            .setMessage("Платеж поступит в течении 5 минут, после этого купленный фильм будет доступен для просмотра")
            .setPositiveButton(R.string.good, null)
            .show()
    }
}
