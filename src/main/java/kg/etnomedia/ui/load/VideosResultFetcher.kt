package kg.etnomedia.ui.load

internal class VideosResultFetcher(private val viewModel: LoadViewModel) {

    /**
     * Fetches currentPage without advancing it; VideosLoader does that.
     */
    suspend fun fetch() =
        viewModel.repository.getVideos(viewModel.currentPage)

}
