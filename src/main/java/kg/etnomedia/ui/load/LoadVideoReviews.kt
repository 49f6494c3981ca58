/*
 * Fetches a video's reviews on the IO dispatcher, clears the loading flag, then publishes the
 * review data or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadVideoReviews(videoId: Int) {
    val result = withContext(Dispatchers.IO) {
        repository.getVideoReviewsById(videoId)
    }

    dataLoading.value = false
    if (result is Result.Success) {
        reviews.value = result.data.data
    } else if (result is Result.Error) {
        // An error leaves reviews unchanged.
        error.value = result.exception
    }
}
