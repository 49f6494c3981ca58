/*
 * Declares the backend's HTTP endpoints as a Retrofit interface whose implementation Retrofit
 * generates. Each method returns a Deferred that the caller awaits in a coroutine, so the Retrofit
 * instance building it needs a call adapter for Deferred. Some requests are open (sign-in,
 * sign-up, catalogue, search). Others carry the user's token in an Authorization header. Several
 * catalogue queries share the one list endpoint and differ only in the query parameters they add.
 */
package kg.etnomedia.network

import kg.etnomedia.models.AuthResponse
import kg.etnomedia.models.CastVideosResponse
import kg.etnomedia.models.CategoriesResponse
import kg.etnomedia.models.CategoryVideosResponse
import kg.etnomedia.models.FacebookAuthResponse
import kg.etnomedia.models.FavoritesResponse
import kg.etnomedia.models.HomePageResponse
import kg.etnomedia.models.OTPResponse
import kg.etnomedia.models.OrderResponse
import kg.etnomedia.models.PackageResponse
import kg.etnomedia.models.PurchasedResponse
import kg.etnomedia.models.RestoreResponse
import kg.etnomedia.models.ReviewResponse
import kg.etnomedia.models.SearchVideosResponse
import kg.etnomedia.models.SeriesResponse
import kg.etnomedia.models.UserProfileResponse
import kg.etnomedia.models.UserResponse
import kg.etnomedia.models.VideoLinkResponse
import kg.etnomedia.models.VideoResponse

import kotlinx.coroutines.Deferred

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path the base URL has; a base URL ending in /v1/ loses that /v1 segment.
 */
interface EtnomediaApi {

    /**
     * The body is typed Any, so whatever the configured converter can serialize is sent, and field
     * names are not checked at compile time.
     */
    @POST("/api/users/signin")
    fun signInAsync(@Body map: Any): Deferred<AuthResponse>

    @POST("/api/users/checkCode")
    fun checkCodeAsync(@Body map: Any): Deferred<AuthResponse>

    /**
     * featured=yes is fixed in the path, so every call asks for featured categories only.
     */
    @GET("/api/videos/categories/?featured=yes")
    fun getCategoriesAsync(): Deferred<CategoriesResponse>

    /**
     * Retrofit appends query parameters in declaration order and skips null values:
     * getTrendingVideosPagedAsync(1, 1, 2, null) requests
     * /api/videos/list/?trending=1&paginate=1&page=2 with no maturity_level filter.
     */
    @GET("/api/videos/list/")
    fun getTrendingVideosPagedAsync(
        @Query("trending")
        trending: Int,
        @Query("paginate")
        paginate: Int,
        @Query("page")
        page: Int,
        @Query("maturity_level")
        maturityLevel: String?
    ): Deferred<CategoryVideosResponse>

    /**
     * Same list endpoint, filtered by cast_id and decoded as CastVideosResponse instead of
     * CategoryVideosResponse.
     */
    @GET("/api/videos/list/")
    fun getVideosByCastIdPagedAsync(
        @Query("cast_id")
        castId: Int,
        @Query("paginate")
        paginate: Int,
        @Query("page")
        page: Int,
        @Query("maturity_level")
        maturityLevel: String?
    ): Deferred<CastVideosResponse>

    @GET("/api/videos/list/")
    fun getVideosByCategoryIdPagedAsync(
        @Query("categories")
        categoryId: Int,
        @Query("paginate")
        paginate: Int,
        @Query("page")
        page: Int,
        @Query("maturity_level")
        maturityLevel: String?
    ): Deferred<CategoryVideosResponse>

    @GET("/api/videos/list/")
    fun getFreeVideosPagedAsync(
        @Query("only_free")
        only_free: Int,
        @Query("paginate")
        paginate: Int,
        @Query("page")
        page: Int,
        @Query("maturity_level")
        maturityLevel: String?
    ): Deferred<CategoryVideosResponse>

    /**
     * Not paged; a null excludeVideo or maturityLevel is left out of the query.
     */
    @GET("/api/videos/list/")
    fun getVideosByCategoryWithExcludeAsync(@Query("categories") categoryId:Int, @Query("exclude_video") excludeVideo:Int?, @Query("maturity_level") maturityLevel: String?): Deferred<CategoryVideosResponse>

    /**
     * exclude_categories is passed as one string, and null omits it.
     */
    @GET("/api/videos/list/")
    fun getVideosPagedAsync(
            @Query("paginate") paginate:Int,
            @Query("page") page: Int,
            @Query("maturity_level") maturityLevel: String?,
            @Query("exclude_categories") categories:String?
    ): Deferred<CategoryVideosResponse>

    /**
     * Retrofit URL-encodes query, so spaces and reserved characters in user text are escaped.
     */
    @GET("/api/videos/list/")
    fun searchAsync(
        @Query("related") related: Int,
        @Query("related_query") query: String,
        @Query("paginate") paginate: Int,
        @Query("page") page: Int,
        @Query("maturity_level") maturityLevel: String?
    ): Deferred<SearchVideosResponse>

    /**
     * A raw ResponseBody skips conversion, and OkHttp expects whoever reads it to close it.
     */
    @POST("/api/videos/stats")
    fun sendVideoStatAsync(
        @Body map: Any
    ): Deferred<ResponseBody>

    /**
     * Stream and video-detail lookups each have an overload with and without an Authorization
     * header. The header value is sent as given, so any scheme prefix must already be in token. A
     * videoId of 42 becomes /api/stream/42.
     */
    @GET("/api/stream/{videoId}")
    fun getVideoLinkAsync(@Path("videoId") videoId: Int): Deferred<VideoLinkResponse>

    @GET("/api/stream/{videoId}")
    fun getVideoLinkAsync(@Path("videoId") videoId: Int,@Header("Authorization") token: String): Deferred<VideoLinkResponse>

    @GET("/api/videos/list/{videoId}")
    fun getVideosByIdAsync(@Path("videoId") videoId: Int): Deferred<VideoResponse>

    @GET("/api/videos/list/{videoId}")
    fun getVideosByIdAsync(@Path("videoId") videoId: Int,@Header("Authorization") token: String): Deferred<VideoResponse>

    @GET("/api/reviews/{videoId}")
    fun getVideoReviewsByIdAsync(@Path("videoId") videoId: Int): Deferred<ReviewResponse>

    @POST("/api/reviews/create")
    fun sendReviewAsync(@Body map:Any, @Header("Authorization") token: String): Deferred<ResponseBody>

    @POST("/api/videos/like")
    fun rateAsync(@Body map:Any, @Header("Authorization") token: String): Deferred<ResponseBody>

    @GET("/api/users/me")
    fun getMeAsync(@Header("Authorization") token: String): Deferred<UserResponse>

    @POST("/api/videos/addToFavourites")
    fun addToFavoritesAsync(@Body map:Any, @Header("Authorization") token: String): Deferred<ResponseBody>

    @POST("/api/users/update")
    fun changePasswordAsync(@Body map:Any, @Header("Authorization") token: String): Deferred<ResponseBody>

    @POST("/api/users/addSubProfile")
    fun addProfileAsync(@Body map:Any, @Header("Authorization") token: String): Deferred<ResponseBody>

    /**
     * The header parameter may sit among the queries; it goes into the request headers, not the
     * URL.
     */
    @GET("/api/videos/myPurchases")
    fun getMyPurchasesAsync(
        @Query("paginate") paginate: Int,
        @Query("page") page: Int,
        @Header("Authorization") token: String,
        @Query("maturity_level") maturityLevel: String?
    ): Deferred<PurchasedResponse>

    @GET("/api/videos/myList")
    fun getMyFavoritesAsync(
        @Query("paginate") paginate: Int,
        @Query("page") page: Int,
        @Header("Authorization") token: String,
        @Query("maturity_level") maturityLevel: String?
    ): Deferred<FavoritesResponse>

    @GET("/api/base/homePage")
    fun getHomePageAsync(@Query("maturity_level") maturityLevel: String?): Deferred<HomePageResponse>

    @GET("/api/paid/packages")
    fun getPackagesAsync(): Deferred<PackageResponse>

    @POST("/api/payment/create")
    fun createOrderAsync(
        @Body map:Any,
        @Header("Authorization") token: String
    ): Deferred<OrderResponse>

    @GET("/api/users/list/{userId}")
    fun getMyProfilesAsync(
        @Path("userId") userId: Int,
        @Header("Authorization") token: String
    ): Deferred<UserProfileResponse>

    /**
     * Sends the same request as getMyProfilesAsync and decodes the same UserProfileResponse type.
     */
    @GET("/api/users/list/{userId}")
    fun getMySubscriptionAsync(
        @Path("userId") userId: Int,
        @Header("Authorization") token: String
    ): Deferred<UserProfileResponse>

    @GET("/api/series/list/{seriesId}")
    fun getSeriesAsync(
        @Path("seriesId") seriesId: Int
    ): Deferred<SeriesResponse>

    @POST("/api/users/phone_exists")
    fun checkPhoneAsync(@Body map:Any): Deferred<OTPResponse>

    @POST("/api/users/sendOTP")
    fun sendOTPAsync(@Body map:Any): Deferred<OTPResponse>

    /**
     * Both sign-up methods post to the same endpoint; only the body the caller builds differs.
     */
    @POST("/api/users/signup")
    fun registerByPhoneAsync(@Body map:Any): Deferred<AuthResponse>

    @POST("/api/users/signup")
    fun registerByEmailAsync(@Body map:Any): Deferred<AuthResponse>

    @POST("/api/users/forgot_password")
    fun restoreAsync(@Body map:Any): Deferred<RestoreResponse>

    @POST("/api/users/reset_password")
    fun resetPasswordAsync(@Body map:Any): Deferred<ResponseBody>

    /**
     * The provider code travels as a query parameter, so it is part of the URL; both social
     * sign-ins decode into FacebookAuthResponse.
     */
    @GET("/api/users/checkFacebook")
    fun authFacebookAsync(@Query("code") token: String,@Query("mobile") mobile:Int): Deferred<FacebookAuthResponse>

    @GET("/api/users/checkGoogle")
    fun authGoogleAsync(@Query("code") token: String,@Query("mobile") mobile:Int): Deferred<FacebookAuthResponse>

}
