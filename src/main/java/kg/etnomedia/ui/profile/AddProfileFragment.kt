/*
 * Lets the user create a profile from a username and an age limit chosen in a spinner, passing the
 * matching server level to LoadViewModel.addProfile. Observers on the view model's error,
 * dataLoading and profileResponse fields show an error toast, toggle the progress dialog, or show
 * a success toast and navigate back.
 */
package kg.etnomedia.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import kg.etnomedia.R
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.ProgressDialog
import kg.etnomedia.utils.toast

import kotlinx.android.synthetic.main.fragment_add_profile.*

import org.koin.android.viewmodel.ext.android.viewModel

class AddProfileFragment : Fragment(R.layout.fragment_add_profile) {

    private lateinit var progressDialog: ProgressDialog
    private val viewModel: LoadViewModel by viewModel()

    /**
     * Entry 0 is a prompt, not a real choice; both the add button state and addProfile refuse it.
     */
    private val ages = arrayOf(
        "выбрать ограничение",
        "Без ограничений",
        "7+",
        "13+",
        "16+",
        "18+"
    )

    // Age level sent to the server for each entry of ages, by position
    private val levels = arrayOf(
        null,
        null,
        "7_plus",
        "13_plus",
        "16_plus",
        "18_plus"
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be created before initViewModel, since the dataLoading observer calls show on it.
        progressDialog = ProgressDialog(requireActivity())
        initSpinner()
        setListeners()
        initViewModel()
    }

    private fun initViewModel() {
        viewModel.error.observe (viewLifecycleOwner) {
            toast(requireContext(), "Ошибка создания профиля ${it.message}")
        }
        viewModel.dataLoading.observe(viewLifecycleOwner) {
            progressDialog.show(it)
        }
        viewModel.profileResponse.observe (viewLifecycleOwner) {
            toast(requireContext(), "Профиль создан")
            findNavController().navigateUp()
        }
    }

    private fun setListeners() {
        btnAdd.setOnClickListener { addProfile() }
    }

    private fun addProfile() {
        val username = editUsername.text.toString().trim()
        // Blank or whitespace-only names are dropped without any message.
        if (username.isEmpty()) return

        if (spinner.selectedItem == ages[0]) return

        // The spinner position indexes levels directly, so picking 13+ at position 3 sends
        // 13_plus, while position 1 sends null.
        viewModel.addProfile(username,
            levels[spinner.selectedItemPosition])

    }

    private fun initSpinner() {
        val adapter = ArrayAdapter(requireContext(), R.layout.spinner_ages, ages)
        adapter.setDropDownViewResource(R.layout.spinner_ages_dropdown)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Keeps the button disabled while the prompt is selected.
                btnAdd.isEnabled = position != 0
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

}
