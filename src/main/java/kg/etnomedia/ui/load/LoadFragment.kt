/*
 * Decides on start-up whether the app may go on: it reads a version record from Firestore and
 * compares it with a fixed local version number. A higher remote number shows a dialog that closes
 * the activity; otherwise, or when the read fails, the view model is asked to load the home page.
 * The fragment then leaves itself by navigating up once the view model's data emits.
 */
package kg.etnomedia.ui.load

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.firebase.firestore.FirebaseFirestore
import kg.etnomedia.R
import kg.etnomedia.utils.invisible
import kg.etnomedia.utils.visible
import org.koin.android.viewmodel.ext.android.viewModel

class LoadFragment : Fragment(R.layout.load_fragment){

    private val  viewModel: LoadViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkUpdate()

        initViewModel()
    }

    private fun checkUpdate() {

        requireView().findViewById<ProgressBar>(R.id.progressBar).visible()

        FirebaseFirestore.getInstance().collection("app_info").document("version")
            .get().addOnCompleteListener {
                // The screen was left before the answer came: nothing is left to show it on.
                if (view == null) return@addOnCompleteListener

                if (it.isSuccessful) {
                    // A missing field or null result yields 0, so the check below is passed and
                    // loading goes ahead.
                    val lastVersionCode = it.result?.getLong("versionCode") ?: 0
                    val currVersionCode = 19

                    // Example: a remote 20 exceeds 19 and shows the alert, while a remote 19 or 0
                    // loads the data.
                    if (currVersionCode<lastVersionCode){
                        showUpdateAlert()

                        // The spinner is hidden only on this branch; while loading it stays
                        // visible until navigation leaves the screen.
                        requireView().findViewById<ProgressBar>(R.id.progressBar).invisible()

                    }
                    else loadData()
                }
                else loadData()
            }
    }

    private fun showUpdateAlert() {
        // Being non-cancellable and having both buttons finish the activity, the dialog has no
        // path that lets the app continue.
        val builder =  AlertDialog.Builder(requireContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
        builder.setTitle("Доступно новое обновление")
            .setMessage("Обновите приложение чтобы продолжить")
            .setCancelable(false)
            .setPositiveButton(R.string.good, DialogInterface.OnClickListener { _, _ ->
                requireActivity().finish()
                // finish() only schedules closing, so the fragment can still start the store
                // activity here.
                openPlayMarket()

            })
            .setNegativeButton(R.string.cancel) { _, _ ->
                requireActivity().finish()

            }
        builder.show()
    }

    private fun openPlayMarket() {
        val appPackageName = "kg.etnomedia" // packagename of app.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
        intent.setPackage("com.android.vending") // package name of the store
        startActivity(intent)

    }

    private fun loadData(){
        viewModel.loadHomePage()
    }

    private fun initViewModel() {
        // Any emission, whatever its value, triggers navigation; tying it to viewLifecycleOwner
        // stops it once the view is destroyed.
        viewModel.data.observe(viewLifecycleOwner) {
            findNavController().navigateUp()
        }
    }

}
