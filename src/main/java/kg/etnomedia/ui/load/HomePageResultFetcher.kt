/*
 * Requests the home page from the view model's repository.
 */
package kg.etnomedia.ui.load

internal class HomePageResultFetcher(private val viewModel: LoadViewModel) {

    suspend fun fetch() =
        viewModel.repository.getHomePage()

}
