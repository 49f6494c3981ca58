/*
 * Binds a repository and a series ID so the series lookup can be run later through fetch.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.repositories.BaseRepository

/**
 * Fetches series/seasons result.
 */
internal class SeasonsResultFetcher(
    private val repository: BaseRepository,
    private val seriesId: Int
) {

    suspend fun fetch() = repository.getSeries(seriesId)
}
