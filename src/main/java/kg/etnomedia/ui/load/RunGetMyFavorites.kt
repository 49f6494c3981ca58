/*
 * Loads one page of the user's favorites into videos. It uses the same currentPage and hasNext
 * paging state as runGetFreeVideos.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadViewModel.runGetMyFavorites() {
    val result = withContext(Dispatchers.IO) {
        repository.getMyFavorites(currentPage)
    }
    dataLoading.value = false
    if (result is Result.Success) {
        val list = result.data.data.my_list.data
        // A short page means there is nothing more to load
        if (list.size < PAGE_LIMIT) {
            hasNext = false
        } else {
            currentPage++
        }
        // Each call replaces videos with only this page; earlier pages are not merged here.
        videos.value = list
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
