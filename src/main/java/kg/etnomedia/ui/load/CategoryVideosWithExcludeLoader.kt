/*
 * Fetches a category's video list on the IO dispatcher, passing along a video id to exclude, then
 * clears the loading flag and posts the converted list or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CategoryVideosWithExcludeLoader(private val viewModel: LoadViewModel,
                                               private val categoryId: Int,
                                               private val excludeVideo: Int) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            CategoryVideosWithExcludeResultFetcher(viewModel, categoryId, excludeVideo).fetch()
        }

        viewModel.dataLoading.value = false

        if (result is Result.Success) {
            // No page number is sent here, and hasNext and currentPage stay untouched.
            val homePage = result.data.videos.toObject(categoryId.toString())

            viewModel.videos.value = homePage
        } else if (result is Result.Error) {
            viewModel.error.value = result.exception
        }
    }

}
