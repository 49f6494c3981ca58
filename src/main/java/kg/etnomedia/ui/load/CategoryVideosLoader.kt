/*
 * Loads one page of a category's videos on the IO dispatcher, then clears the loading flag and
 * posts either the converted page, with paging state updated, or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toObjectPaged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CategoryVideosLoader(private val viewModel: LoadViewModel,
                                    private val categoryId: Int) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            CategoryVideosResultFetcher(viewModel, categoryId).fetch()
        }

        viewModel.dataLoading.value = false

        if (result is Result.Success) {
            val homePage = result.data.videos.toObjectPaged(categoryId.toString())

            // A page shorter than 15 items is the last one
            if (homePage.size < PAGE_LIMIT) {
                viewModel.hasNext = false
            } else {
                // Only a full page advances currentPage, which the fetcher reads on the next load;
                // a short page stops paging and leaves the page number unchanged.
                viewModel.currentPage = viewModel.currentPage + 1
            }

            viewModel.videos.value = homePage
        } else if (result is Result.Error) {
            viewModel.error.value = result.exception
        }
    }

}
