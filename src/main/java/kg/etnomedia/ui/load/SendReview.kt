/*
 * Posts a review on the IO dispatcher, clears the loading flag, then sets rateResponse true on
 * success, or false plus the error on failure.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.sendReviewRequest(videoId: Int, review: String) {
    val result = withContext(Dispatchers.IO) { repository.sendReview(videoId, review = review) }
    dataLoading.value = false
    when (result) {
        is Result.Success -> rateResponse.value = true
        is Result.Error -> {
            rateResponse.value = false
            error.value = result.exception
        }
    }
}
