package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadViewModel.runGetCategories() {
    val result = withContext(Dispatchers.IO) {
        repository.getCategories()
    }
    if (result is Result.Success) {
        // Sorted by name, so the published order does not follow the server's order.
        val categories = result.data.categories.sortedBy {
            it.category_name
        }
        this.categories.value = categories
    } else if (result is Result.Error) {
        error.value = result.exception
    }
}
