/*
 * Wraps each call on the EtnomediaApi client in a suspend function that awaits the deferred
 * response and turns the outcome into Result.Success or Result.Error, so exceptions raised inside
 * these methods reach callers as values rather than throws. Each method reads shared state from
 * the Prefs singleton at the moment it is called: the selected profile's maturity level for
 * content listings, the current user, and the request token for account-bound calls. Write
 * operations build a HashMap body with fixed key names and send it together with the token. The
 * repository holds no state beyond the api reference, so results depend only on the arguments and
 * on what Prefs holds at that moment.
 */
package kg.etnomedia.repositories

import kg.etnomedia.enums.PaySystem
import kg.etnomedia.models.CastVideosResponse
import kg.etnomedia.models.CategoriesResponse
import kg.etnomedia.models.CategoryVideosResponse
import kg.etnomedia.models.FavoritesResponse
import kg.etnomedia.models.HomePageResponse
import kg.etnomedia.models.OrderResponse
import kg.etnomedia.models.Package
import kg.etnomedia.models.PackageResponse
import kg.etnomedia.models.PurchasedResponse
import kg.etnomedia.models.Result
import kg.etnomedia.models.ReviewResponse
import kg.etnomedia.models.SearchVideosResponse
import kg.etnomedia.models.SeriesResponse
import kg.etnomedia.models.UserProfileResponse
import kg.etnomedia.models.UserResponse
import kg.etnomedia.models.Video
import kg.etnomedia.models.VideoLinkResponse
import kg.etnomedia.models.VideoResponse
import kg.etnomedia.network.EtnomediaApi
import kg.etnomedia.utils.Prefs
import okhttp3.ResponseBody

/**
 * Takes the API client through its constructor, so one instance can be shared by any caller that
 * has the same client.
 */
class BaseRepository(private val api: EtnomediaApi) {

    /**
     * Listings are filtered by the selected profile's maturity level; with no selected profile the
     * safe call yields null instead of failing, and that null is passed on to the API.
     */
    suspend fun getHomePage(): Result<HomePageResponse> {
        return try {
            val response = api.getHomePageAsync(Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            // The same catch appears in every method: it prints the stack trace and wraps the
            // exception in Result.Error without rethrowing, so callers must branch on the Result
            // type.
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Asks for a category's videos minus one video id. For example, categoryId 5 and excludeVideo
     * 42 request category 5 without video 42, still filtered by maturity level.
     */
    suspend fun getVideosByCategoryWithExclude(categoryId: Int, excludeVideo: Int): Result<CategoryVideosResponse> {
        return try {
            val response = api.getVideosByCategoryWithExcludeAsync(categoryId, excludeVideo, Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getVideoById(videoId: Int): Result<VideoResponse> {
        return try {
            // With a user in Prefs the token is passed so the response can reflect that account;
            // with no user the token-less overload is called.
            val response = if (Prefs.instance.user != null) {
                api.getVideosByIdAsync(videoId, Prefs.instance.getTokenForRequest()).await()
            } else {
                api.getVideosByIdAsync(videoId).await()
            }
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getVideoReviewsById(videoId: Int): Result<ReviewResponse> {
        return try {
            val response = api.getVideoReviewsByIdAsync(videoId).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getVideosByCategoryId(categoryId: Int, page: Int): Result<CategoryVideosResponse> {
        return try {
            // The literal 1 before the page number is the same on every call; only categoryId,
            // page and maturity level vary, so the caller drives paging.
            val response = api.getVideosByCategoryIdPagedAsync(categoryId, 1, page, Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getFreeVideos(page: Int): Result<CategoryVideosResponse> {
        return try {
            // The two leading fixed arguments never change here; paging comes only from the page
            // parameter.
            val response = api.getFreeVideosPagedAsync(1,1, page, Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getTrendingVideos(page: Int): Result<CategoryVideosResponse> {
        return try {
            val response = api.getTrendingVideosPagedAsync(1, 1, page, Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getVideosByCastId(castId: Int, page: Int): Result<CastVideosResponse> {
        return try {
            val response = api.getVideosByCastIdPagedAsync(castId, 1, page, Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getVideos(page: Int): Result<CategoryVideosResponse> {
        return try {
            // The comma-separated string is sent unchanged with every request; only page and
            // maturity level change between calls.
            val response = api.getVideosPagedAsync(1, page, Prefs.instance.selectedProfile?.maturity_level, "99,97,112").await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getSeries(seriesId: Int): Result<SeriesResponse> {
        return try {
            val response = api.getSeriesAsync(seriesId).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getMyPurchases(page: Int): Result<PurchasedResponse> {
        return try {
            // Purchases and favorites send both the token and the maturity level, so switching the
            // selected profile in Prefs changes what the next call lists.
            val response = api.getMyPurchasesAsync(1, page, Prefs.instance.getTokenForRequest(), Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getMyFavorites(page: Int): Result<FavoritesResponse> {
        return try {
            val response = api.getMyFavoritesAsync(1, page, Prefs.instance.getTokenForRequest(), Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getCategories(): Result<CategoriesResponse> {
        return try {
            val response = api.getCategoriesAsync().await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun search(query: String, page: Int): Result<SearchVideosResponse> {
        return try {
            // The query is passed as given, with no trimming or empty check, so an empty query
            // still goes to the API.
            val response = api.searchAsync(1, query, 1, page, Prefs.instance.selectedProfile?.maturity_level).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getVideoLink(videoId: Int): Result<VideoLinkResponse> {
        return try {
            // Uses the same user check as getVideoById to choose between the token and token-less
            // overloads.
            val response = if (Prefs.instance.user != null)
                api.getVideoLinkAsync(videoId, Prefs.instance.getTokenForRequest()).await()
            else api.getVideoLinkAsync(videoId).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun rate(rate: Int, videoId: Int): Result<ResponseBody> {
        return try {
            // The key spelling differs between bodies ("videoid" here and in addToFavorites,
            // "video_id" in sendReview and createOrder), so each map must keep its own spelling.
            val request = HashMap<String, Any>()
            request["videoid"] = videoId
            request["rate"] = rate
            val response = api.rateAsync(request, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun sendReview(videoId: Int, review: String): Result<ResponseBody> {
        return try {
            val request = HashMap<String, Any>()
            request["video_id"] = videoId
            request["text"] = review
            val response = api.sendReviewAsync(request, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Shares createOrderAsync with subscribe; the "type" value ("pvod" here, "package" there) and
     * the id key (video_id versus package_id) separate a single-video order from a package order.
     */
    suspend fun createOrder(video: Video, paySystem: PaySystem): Result<OrderResponse> {
        return try {
            // The map is typed to allow null values, so the Video fields can be put in without a
            // null check.
            val request = HashMap<String, Any?>()
            request["type"] = "pvod"
            request["amount"] = video.credits_required
            request["video_id"] = video.videoid
            // The pay system goes in as its value property, not as the enum itself.
            request["pay_system"] = paySystem.value
            request["platform"] = "android"
            val response = api.createOrderAsync(request, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Amount comes from pkg_price and the id from package_id; the rest of the body mirrors
     * createOrder.
     */
    suspend fun subscribe(pkg: Package, paySystem: PaySystem): Result<OrderResponse> {
        return try {
            val request = HashMap<String, Any>()
            request["type"] = "package"
            request["amount"] = pkg.pkg_price
            request["package_id"] = pkg.package_id
            request["pay_system"] = paySystem.value
            request["platform"] = "android"
            val response = api.createOrderAsync(request, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getPackages(): Result<PackageResponse> {
        return try {
            val response = api.getPackagesAsync().await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Reports playback progress without a token. For example, percent 50 for video 7 sends
     * event_name "process", event_value 50 and video_id 7.
     */
    suspend fun sendVideoStat(percent: Int, videoId: Int): Result<ResponseBody> {
        return try {
            val request = HashMap<String, Any>()
            request["event_name"] = "process"
            request["event_value"] = percent
            request["video_id"] = videoId
            request["client_id"] = "androidId"
            val response = api.sendVideoStatAsync(request).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Fetches the account behind the current token; no user id is sent.
     */
    suspend fun getMe(): Result<UserResponse> {
        return try {
            val response = api.getMeAsync(Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * Takes the user id as an argument, unlike getMyProfiles, which reads it from Prefs.
     */
    suspend fun getMySubscription(userId: Int): Result<UserProfileResponse> {
        return try {
            val response = api.getMySubscriptionAsync(userId, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun addToFavorites(videoId: Int): Result<ResponseBody> {
        return try {
            val request = HashMap<String, Any>()
            request["videoid"] = videoId
            val response = api.addToFavoritesAsync(request, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    /**
     * The level may be null; the Any? map lets maturity_level go into the body as null instead of
     * being left out.
     */
    suspend fun addProfile(name: String, level: String?): Result<ResponseBody> {
        return try {
            val request = HashMap<String, Any?>()
            request["first_name"] = name
            request["maturity_level"] = level
            val response = api.addProfileAsync(request, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

    suspend fun getMyProfiles(): Result<UserProfileResponse> {
        return try {
            // When Prefs has no user, the !! throws a NullPointerException before any request is
            // made; the catch below returns it as Result.Error.
            val response = api.getMyProfilesAsync(Prefs.instance.user!!.userid, Prefs.instance.getTokenForRequest()).await()
            Result.Success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.Error(e)
        }
    }

}
