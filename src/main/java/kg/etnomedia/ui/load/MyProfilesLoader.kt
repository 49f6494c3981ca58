/*
 * Loads the user's profiles on the IO dispatcher, then clears dataLoading and either saves them or
 * reports the error.
 */
package kg.etnomedia.ui.load

import kg.etnomedia.models.Result
import kg.etnomedia.utils.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MyProfilesLoader(private val model: LoadViewModel) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) { model.repository.getMyProfiles() }
        model.dataLoading.value = false
        if (result is Result.Success) {
            val response = result.data
            // The profiles are saved before profileResponse is set, so observers of it see the
            // updated Prefs.
            Prefs.instance.updateProfiles(response.users)
            model.profileResponse.value = true
        } else if (result is Result.Error) {
            model.error.value = result.exception
        }
    }
}
