package kg.etnomedia.ui.load

internal class LoadHomePageResultCoroutine(private val viewModel: LoadViewModel) {

    /**
     * Unpaged: it neither reads nor changes currentPage, unlike the other loaders.
     */
    suspend operator fun invoke() =
        viewModel.repository.getHomePage()

}
