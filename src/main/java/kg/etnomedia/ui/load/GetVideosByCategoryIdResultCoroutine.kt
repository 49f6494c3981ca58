package kg.etnomedia.ui.load

internal class GetVideosByCategoryIdResultCoroutine(private val viewModel: LoadViewModel,
                                                    private val categoryId: Int) {

    /**
     * Reads currentPage, which the calling coroutine advances after a full page.
     */
    suspend operator fun invoke() =
        viewModel.repository.getVideosByCategoryId(categoryId, viewModel.currentPage)

}
