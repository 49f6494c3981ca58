package kg.etnomedia.ui.load

internal class GetVideosByCastIdResultCoroutine(private val viewModel: LoadViewModel,
                                                private val castId: Int) {

    /**
     * Reads currentPage as it stands when called and leaves it unchanged.
     */
    suspend operator fun invoke() =
        viewModel.repository.getVideosByCastId(castId, viewModel.currentPage)

}
