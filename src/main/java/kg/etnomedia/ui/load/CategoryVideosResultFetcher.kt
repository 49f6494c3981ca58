/*
 * Requests a category's videos from the view model's repository for the page number held in
 * currentPage.
 */
package kg.etnomedia.ui.load

internal class CategoryVideosResultFetcher(private val viewModel: LoadViewModel,
                                           private val categoryId: Int) {

    suspend fun fetch() =
        viewModel.repository.getVideosByCategoryId(categoryId, viewModel.currentPage)

}
