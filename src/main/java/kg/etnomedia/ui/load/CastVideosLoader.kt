/*
 * Loads one page of a cast's videos on the IO dispatcher, then updates the shared view model: the
 * loading flag is cleared, paging state advances, and either the converted page or the error is
 * posted.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toObjectFromCast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CastVideosLoader(private val viewModel: LoadViewModel,
                                private val castId: Int) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            CastVideosResultFetcher(viewModel, castId).fetch()
        }

        viewModel.dataLoading.value = false

        if (result is Result.Success) {
            val homePage = result.data.videos.toObjectFromCast()

            // A page shorter than 15 items is the last one
            if (homePage.size < PAGE_LIMIT) {
                viewModel.hasNext = false
            } else {
                // The fetcher reads currentPage, so after a full page 1 the next load asks for
                // page 2.
                viewModel.currentPage = viewModel.currentPage + 1
            }

            viewModel.videos.value = homePage
        } else if (result is Result.Error) {
            viewModel.error.value = result.exception
        }
    }

}
