/*
 * Fetches subscription data for the given user ID off the main thread, clears dataLoading, and
 * publishes the users or the error to the model.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MySubscriptionLoader(
    private val model: LoadViewModel,
    private val userId: Int
) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) { model.repository.getMySubscription(userId) }
        // This flag is cleared whatever the outcome, before the success or the error is published.
        model.dataLoading.value = false
        if (result is Result.Success) {
            val response = result.data
            model.userWithSubscription.value = response.users
        } else if (result is Result.Error) {
            model.error.value = result.exception
        }
    }
}
