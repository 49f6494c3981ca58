/*
 * Keeps the signed-in user, token and chosen profile in memory and mirrors them to the app's
 * private SharedPreferences. The same store also holds a cached home page with its save time, one
 * pending notification's title and body, and playback positions per video. init must run before
 * any other method, since it binds the lateinit preferences, sets instance and reloads the fields
 * from storage. Objects are stored as Gson JSON strings and read back into the same classes.
 */
package kg.etnomedia.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kg.etnomedia.models.HomePageData
import kg.etnomedia.models.Profile
import kg.etnomedia.models.User

class Prefs {
    var user: User? = null
    var token: String? = null
    var selectedProfile: Profile? = null
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        // Makes this object the one instance holds from now on.
        instance = this
        preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        loadUser()
    }

    /**
     * With no token loaded, the template turns the null into the text "null" after the prefix.
     */
    fun getTokenForRequest(): String {
        return "Bearer $token"
    }

    fun isTimeToUpdate(): Boolean {
        // A missing "updatedTime" reads as 0, so the first check returns true; a save made 31
        // minutes ago also gives a diff above 1,800,000 ms and returns true.
        val lastTime = preferences.getLong("updatedTime", 0)
        val diff = System.currentTimeMillis() - lastTime
        return diff > TimeUnit.MINUTES.toMillis(30)
    }

    fun saveHomePageData(data: HomePageData) {
        val gson = Gson()
        // The data and its timestamp go in one edit, so isTimeToUpdate measures the age of this
        // exact snapshot.
        preferences.edit()
            .putString("homePageData", gson.toJson(data))
            .putLong("updatedTime", System.currentTimeMillis())
            .apply()
    }

    fun getHomePageData(): HomePageData? {
        val gson = Gson()
        val json = preferences.getString("homePageData", null)
        if (json != null) {
            return gson.fromJson(json, HomePageData::class.java)
        }
        return null
    }

    fun saveUser(user: User) {
        this.user = user
        this.token = user.token
        val gson = Gson()
        preferences.edit()
            .putString("user", gson.toJson(user))
            .putString("token", user.token)
            .apply()
        // The first profile becomes the selected one; with an empty list, the selected profile
        // stays as it was.
        if (user.profile.isNotEmpty()) {
            this.selectedProfile = user.profile[0]
            preferences.edit()
                .putString("profile", gson.toJson(this.selectedProfile))
                .apply()
        }
    }

    fun updateProfiles(user: User) {
        // Only the profile list is copied into the held user, and then the whole held user is
        // written back.
        this.user?.profile = user.profile
        val gson = Gson()
        preferences.edit()
            .putString("user", gson.toJson(this.user))
            .apply()
    }

    private fun loadUser() {
        val gson = Gson()
        val json = preferences.getString("user", null)
        this.user = json?.let { gson.fromJson(json, User::class.java) }
        this.token = preferences.getString("token", null)
        val profile = preferences.getString("profile", null)
        // With no stored profile, selectedProfile keeps its current value instead of being reset.
        if (profile != null) {
            this.selectedProfile = gson.fromJson(profile, Profile::class.java)
        }
    }

    fun clear() {
        this.user = null
        this.token = null
        // Removes only the user and token; the stored profile, home page cache, notification and
        // positions remain.
        preferences.edit()
            .remove("user")
            .remove("token")
            .apply()
    }

    fun selectProfile(profile: Profile) {
        this.selectedProfile = profile
        val gson = Gson()
        preferences.edit()
            .putString("profile", gson.toJson(profile))
            .apply()
    }

    fun saveNotification(title: String, body: String) {
        preferences.edit()
            .putString("title", title)
            .putString("body", body)
            .apply()
    }

    fun getNotificationTitle(): String? {
        return preferences.getString("title", null)
    }

    fun getNotificationBody(): String? {
        return preferences.getString("body", null)
    }

    fun clearNotification() {
        preferences.edit()
            .remove("title")
            .remove("body")
            .apply()
    }

    fun saveMoviePosition(videoId: Int, currentPosition: Long) {
        // Each position is keyed by the video id's decimal text, so id 42 is stored under "42"; an
        // id that was never saved reads back as 0.
        preferences.edit().putLong(videoId.toString(), currentPosition).apply()
    }

    fun getSavedMoviePosition(videoId: Int): Long {
        return preferences.getLong(videoId.toString(), 0)
    }

    companion object {
        // Replaced by the initialized instance in init()
        var instance = Prefs()
    }
}
