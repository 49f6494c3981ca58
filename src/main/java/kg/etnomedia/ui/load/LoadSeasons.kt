package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.toSeriesObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoadViewModel.loadSeasons(seriesId: Int) {
    val result = withContext(Dispatchers.IO) {
        SeasonsResultFetcher(repository, seriesId).fetch()
    }

    dataLoading.value = false
    if (result is Result.Success) {
        seasons.value = result.data.series.toSeriesObject()[0].seasons
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
