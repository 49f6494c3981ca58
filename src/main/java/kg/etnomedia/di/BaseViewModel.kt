package kg.etnomedia.di

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Runs launch { } on the main thread, bound to the ViewModel's life, and holds the loading flag
 * and the last error that every screen observes.
 */
abstract class BaseViewModel : ViewModel(), CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    val dataLoading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Throwable>()

    override fun onCleared() {
        super.onCleared()
        cancel()
    }
}
