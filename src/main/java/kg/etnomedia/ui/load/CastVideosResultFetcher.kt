/*
 * Asks the view model's repository for a cast's videos at the page currently held in currentPage.
 */
package kg.etnomedia.ui.load

internal class CastVideosResultFetcher(private val viewModel: LoadViewModel,
                                       private val castId: Int) {

    suspend fun fetch() =
        viewModel.repository.getVideosByCastId(castId, viewModel.currentPage)

}
