/*
 * Submits a rating on the IO dispatcher and reports the outcome through rateResponse and error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.rateRequest(rate: Int, videoId: Int, review: String) {
    val result = withContext(Dispatchers.IO) { repository.rate(rate, videoId) }
    when (result) {
        is Result.Success -> {
            // With a non-empty review, success is not reported here; the review is passed on to
            // sendReview instead.
            if (review.isNotEmpty()) {
                sendReview(videoId, review = review)
            } else {
                rateResponse.value = true
            }
        }

        is Result.Error -> {
            rateResponse.value = false
            error.value = result.exception
        }
    }
}
