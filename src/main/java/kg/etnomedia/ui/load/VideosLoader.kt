/*
 * Loads one page of videos through VideosResultFetcher on the IO dispatcher, then clears the
 * loading flag and posts the converted page or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VideosLoader(private val viewModel: LoadViewModel) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            VideosResultFetcher(viewModel).fetch()
        }

        viewModel.dataLoading.value = false

        if (result is Result.Success) {
            val homePage = result.data.videos.toObject()

            // A page shorter than 15 items is the last one
            if (homePage.size < PAGE_LIMIT) {
                viewModel.hasNext = false
            } else {
                viewModel.currentPage = viewModel.currentPage + 1
            }

            // Sets the posted list to this page alone; a full page has already moved currentPage
            // on, for example from 3 to 4.
            viewModel.videos.value = homePage

        } else if (result is Result.Error) {
            viewModel.error.value = result.exception
        }
    }

}
