/*
 * Fetches a video's file links on the IO dispatcher, clears the loading flag, then publishes the
 * files or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadVideoLink(videoId: Int) {
    val result = withContext(Dispatchers.IO) {
        repository.getVideoLink(videoId)
    }

    dataLoading.value = false
    if (result is Result.Success) {
        // The files are published unfiltered.
        videoLink.value = result.data.files
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
