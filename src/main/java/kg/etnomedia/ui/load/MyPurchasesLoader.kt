/*
 * Loads one page of purchases at model.currentPage, clears dataLoading, then either advances the
 * page cursor or marks the end, and publishes the page's items or the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MyPurchasesLoader(private val model: LoadViewModel) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            model.repository.getMyPurchases(model.currentPage)
        }
        model.dataLoading.value = false

        if (result is Result.Success) {
            val response = result.data
            val items = response.data.my_purchases.data
            // A page shorter than 15 items is the last one
            if (items.size < PAGE_LIMIT) {
                model.hasNext = false
            } else {
                // Only a full page advances currentPage, so the next call fetches the following
                // page.
                model.currentPage++
            }
            model.videos.value = items
        } else if (result is Result.Error) {
            model.error.value = result.exception
        }
    }
}
