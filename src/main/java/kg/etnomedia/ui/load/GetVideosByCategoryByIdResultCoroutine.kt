package kg.etnomedia.ui.load

internal class GetVideosByCategoryByIdResultCoroutine(private val viewModel: LoadViewModel,
                                                      private val categoryId: Int,
                                                      private val excludeVideo: Int) {

    /**
     * Takes no page; excludeVideo is passed to the repository as given.
     */
    suspend operator fun invoke() =
        viewModel.repository.getVideosByCategoryWithExclude(categoryId, excludeVideo)

}
