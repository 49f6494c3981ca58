/*
 * Suspending extension that runs the subscribe request on the IO dispatcher, then, back in the
 * caller's context, clears dataLoading and publishes either the order data or the exception.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.enums.PaySystem
import kg.etnomedia.models.Package
import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadViewModel.subscribeAndUpdate(pkg: Package, paySystem: PaySystem) {
    val order = withContext(Dispatchers.IO) { repository.subscribe(pkg, paySystem) }
    // Loading ends whatever the outcome
    dataLoading.value = false
    when(order) {
        is Result.Success -> {
            orderSubscribe.value = order.data.data
        }
        is Result.Error -> {
            error.value = order.exception
        }
    }
}
