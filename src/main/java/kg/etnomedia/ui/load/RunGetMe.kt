/*
 * Fetches the current user on the IO dispatcher and, on success, requests the subscription for the
 * first profile's id; failures go to error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadViewModel.runGetMe() {
    val result = withContext(Dispatchers.IO) {
        repository.getMe()
    }
    if (result is Result.Success) {
        // Indexing [0] requires a non-empty profile list.
        getMySubscription(result.data.data.profile[0].user_profile_id)
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
