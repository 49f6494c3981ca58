package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.searchRequest(query: String) {
    // currentPage advances only after a full page, so a failed request retries the same page next
    // time.
    val result = withContext(Dispatchers.IO) { repository.search(query, currentPage) }
    dataLoading.value = false
    when (result) {
        is Result.Success -> {
            val data = result.data.videos.related_videos.data
            // A page shorter than 15 items is the last one
            if (data.size < PAGE_LIMIT) hasNext = false else currentPage++
            // An empty later page leaves the results that show
            if (data.isNotEmpty() || currentPage == 1) videos.value = data
        }

        is Result.Error -> error.value = result.exception
    }
}
