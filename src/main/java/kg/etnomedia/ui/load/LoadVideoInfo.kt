/*
 * Fetches a video by id on the IO dispatcher and publishes the first match or the error after
 * clearing the loading flag.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadVideoInfo(videoId: Int) {
    val result = withContext(Dispatchers.IO) {
        repository.getVideoById(videoId)
    }

    dataLoading.value = false
    if (result is Result.Success) {
        val info = result.data.videos.video_by_id
        // With no match, video keeps its old value.
        if (info.isNotEmpty()) {
            video.value = info[0]
        }
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
