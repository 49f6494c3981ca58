package kg.etnomedia.ui.load

internal class GetVideosResultCoroutine(private val viewModel: LoadViewModel) {

    /**
     * Fetches currentPage without advancing it; GetVideosCoroutine does that.
     */
    suspend operator fun invoke() =
        viewModel.repository.getVideos(viewModel.currentPage)

}
