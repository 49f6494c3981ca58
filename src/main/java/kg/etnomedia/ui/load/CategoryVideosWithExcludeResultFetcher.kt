/*
 * Queries the view model's repository by category id and excluded video id; unlike the other
 * fetchers, it sends no page number.
 */
package kg.etnomedia.ui.load

internal class CategoryVideosWithExcludeResultFetcher(private val viewModel: LoadViewModel,
                                                      private val categoryId: Int,
                                                      private val excludeVideo: Int) {

    suspend fun fetch() =
        viewModel.repository.getVideosByCategoryWithExclude(categoryId, excludeVideo)

}
