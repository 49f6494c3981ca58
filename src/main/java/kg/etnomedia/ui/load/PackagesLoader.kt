/*
 * Loads packages on the IO dispatcher, clears dataLoading, and either publishes them sorted or
 * reports the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PackagesLoader(private val model: LoadViewModel) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) { model.repository.getPackages() }
        model.dataLoading.value = false
        if (result is Result.Success) {
            val response = result.data
            // The highest package_id comes first; for example, ids 1, 3, 2 become 3, 2, 1.
            val sorted = response.data.sortedByDescending { it.package_id }
            model.packages.value = sorted
        } else if (result is Result.Error) {
            model.error.value = result.exception
        }
    }
}
