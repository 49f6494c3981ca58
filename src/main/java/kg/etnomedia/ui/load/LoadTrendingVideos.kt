/*
 * Loads the current page of trending videos on the IO dispatcher and publishes it, moving the
 * shared page cursor.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toObjectFromTrending

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadTrendingVideos() {
    val result = withContext(Dispatchers.IO) {
        repository.getTrendingVideos(currentPage)
    }

    dataLoading.value = false
    if (result is Result.Success) {
        val arr = result.data.videos.toObjectFromTrending()
        // A page with fewer than 15 videos is the last one
        if (arr.size < PAGE_LIMIT) hasNext = false
        else currentPage += 1
        videos.value = arr
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
