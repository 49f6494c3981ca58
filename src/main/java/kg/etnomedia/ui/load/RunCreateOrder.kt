/*
 * Creates an order for a video and payment system on the IO dispatcher, then publishes either the
 * order data or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.enums.PaySystem
import kg.etnomedia.models.Result
import kg.etnomedia.models.Video
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadViewModel.runCreateOrder(video: Video, paySystem: PaySystem) {
    val result = withContext(Dispatchers.IO) {
        repository.createOrder(video, paySystem)
    }
    // Loading is cleared before branching, so it stops on success and failure alike.
    dataLoading.value = false
    if (result is Result.Success) {
        orderBuy.value = result.data.data
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
