/*
 * Fetches a series' seasons on the IO dispatcher, then clears the loading flag and publishes the
 * first series' seasons or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toSeriesObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadSeasons(seriesId: Int) {
    val result = withContext(Dispatchers.IO) {
        SeasonsResultFetcher(repository, seriesId).fetch()
    }

    // Cleared whatever the result, even one that is neither Success nor Error.
    dataLoading.value = false
    if (result is Result.Success) {
        // An empty series list publishes nothing.
        result.data.series.toSeriesObject().firstOrNull()?.let { seasons.value = it.seasons }
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
