/*
 * Loads one page of free videos on the IO dispatcher and publishes it. It then advances
 * currentPage or clears hasNext, so later calls either continue paging or stop.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toObjectFromOnlyFree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadViewModel.runGetFreeVideos() {
    val result = withContext(Dispatchers.IO) {
        repository.getFreeVideos(currentPage)
    }
    dataLoading.value = false
    if (result is Result.Success) {
        val list = result.data.videos.toObjectFromOnlyFree()
        // A short page means there is nothing more to load
        if (list.size < PAGE_LIMIT) {
            hasNext = false
        } else {
            // Only a full page moves the counter, so the next call requests the following page.
            currentPage++
        }
        videos.value = list
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
