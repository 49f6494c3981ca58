/*
 * Holds a fixed string in a private MutableLiveData and exposes it read-only as text.
 */
package kg.etnomedia.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kg.etnomedia.di.BaseViewModel

class ProfileViewModel : BaseViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    val text: LiveData<String> = _text

    fun getMyPurchases() {

    }
}
