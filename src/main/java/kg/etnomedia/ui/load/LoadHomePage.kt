/*
 * Fetches home page data on the IO dispatcher, then clears the loading flag and publishes either
 * the data or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadHomePageRequest() {
    val result = withContext(Dispatchers.IO) { HomePageResultFetcher(this@loadHomePageRequest).fetch() }
    dataLoading.value = false
    when (result) {
        is Result.Success -> {
            // Saved to Prefs before data is set.
            Prefs.instance.saveHomePageData(result.data.data)
            data.value = result.data.data
        }

        is Result.Error -> error.value = result.exception
    }
}
