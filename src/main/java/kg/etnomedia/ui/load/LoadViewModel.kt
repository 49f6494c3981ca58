/*
 * Exposes the app's repository-backed actions to screens as observable results: the home page,
 * video lists, links, ratings, reviews, orders, subscriptions, favorites and profiles. Each public
 * method may first raise the inherited dataLoading flag. It then starts a coroutine through the
 * inherited launch and hands the work to a helper or to a loader object built with this view
 * model. All paged lists share the same currentPage and hasNext. Results come back through the
 * LiveData fields below, and failures come back through the inherited error field.
 */
package kg.etnomedia.ui.load

import androidx.lifecycle.MutableLiveData
import kg.etnomedia.di.BaseViewModel
import kg.etnomedia.di.SingleLiveEvent
import kg.etnomedia.enums.PaySystem
import kg.etnomedia.models.Category
import kg.etnomedia.models.HomePageData
import kg.etnomedia.models.Order
import kg.etnomedia.models.Package
import kg.etnomedia.models.Result
import kg.etnomedia.models.Review
import kg.etnomedia.models.Season
import kg.etnomedia.models.Subscription
import kg.etnomedia.models.User
import kg.etnomedia.models.Video
import kg.etnomedia.repositories.BaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val PAGE_LIMIT = 15

/**
 * repository is internal rather than private, so code in the same module can reach it, such as the
 * loaders that are given this@LoadViewModel.
 */
class LoadViewModel(internal val repository: BaseRepository) : BaseViewModel() {

    /**
     * This is a plain MutableLiveData, so an observer that subscribes later still receives the
     * last home page; every other output uses SingleLiveEvent.
     */
    val data = MutableLiveData<HomePageData>()
    val videos = SingleLiveEvent<ArrayList<Video>>()
    val categories = SingleLiveEvent<List<Category>>()
    val videoLink = SingleLiveEvent<List<String>>()
    val rateResponse = SingleLiveEvent<Boolean>()
    val favoritesResponse = SingleLiveEvent<Boolean>()
    val profileResponse = SingleLiveEvent<Boolean>()
    val orderBuy = SingleLiveEvent<Order>()
    val orderSubscribe = SingleLiveEvent<Order>()
    val packages = SingleLiveEvent<List<Package>>()
    val video = SingleLiveEvent<Video>()
    val reviews = SingleLiveEvent<List<Review>>()
    val seasons = SingleLiveEvent<List<Season>>()
    val subscription = SingleLiveEvent<Subscription>()
    val userWithSubscription = SingleLiveEvent<User>()

    /**
     * Starts at 2, so the currentPage == 1 checks in the paging methods raise dataLoading only
     * after a caller sets this to 1.
     */
    var currentPage = 2
    /**
     * Once false, the eight paging and search methods that check it return at once without
     * launching anything.
     */
    var hasNext = true

    /**
     * Setting dataLoading before launch shows progress at once, on the caller's thread, before the
     * request starts.
     */
    fun loadHomePage() {
        dataLoading.value = true
        launch { loadHomePageRequest() }
    }

    fun getVideoInfo(videoId: Int) {
        launch { loadVideoInfo(videoId) }
    }

    fun getVideoReviews(videoId: Int) {
        dataLoading.value = true
        launch { loadVideoReviews(videoId) }
    }

    /**
     * Unlike getVideosByCategoryId, this ignores hasNext and currentPage and always raises
     * dataLoading.
     */
    fun getVideosByCategoryById(categoryId: Int, excludeVideo: Int) {
        dataLoading.value = true
        launch { CategoryVideosWithExcludeLoader(this@LoadViewModel, categoryId, excludeVideo).load() }
    }

    fun getVideosByCategoryId(categoryId: Int) {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { CategoryVideosLoader(this@LoadViewModel, categoryId).load() }
    }

    fun getFreeVideos() {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { runGetFreeVideos() }
    }

    fun getTrendingVideos() {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { loadTrendingVideos() }
    }

    fun getVideosByCastId(castId: Int) {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { CastVideosLoader(this@LoadViewModel, castId).load() }
    }

    fun getVideos() {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { VideosLoader(this@LoadViewModel).load() }
    }

    fun getSeasons(seriesId: Int) {
        launch { loadSeasons(seriesId) }
    }

    fun getCategories() {
        launch { runGetCategories() }
    }

    /**
     * Raises dataLoading on every page, not only when currentPage is 1.
     */
    fun search(query: String) {
        if (!hasNext) return
        dataLoading.value = true
        launch { searchRequest(query) }
    }

    fun getVideoLink(videoId: Int) {
        dataLoading.value = true
        launch { loadVideoLink(videoId) }
    }

    fun rate(rating: Int, videoId: Int, review: String) {
        dataLoading.value = true
        launch { rateRequest(rating, videoId, review) }
    }

    fun sendReview(videoId: Int, review: String) {
        launch { sendReviewRequest(videoId, review) }
    }

    fun createOrder(video: Video, paySystem: PaySystem) {
        dataLoading.value = true
        launch { runCreateOrder(video, paySystem) }
    }

    fun subscribe(pkg: Package, paySystem: PaySystem) {
        dataLoading.value = true
        launch { subscribeAndUpdate(pkg, paySystem) }
    }

    fun getPackages() {
        dataLoading.value = true
        launch { PackagesLoader(this@LoadViewModel).load() }
    }

    fun sendVideoStat(percent: Int, videoId: Int) {
        launch { sendVideoStatRequest(percent, videoId) }
    }

    fun getMyPurchases() {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { MyPurchasesLoader(this@LoadViewModel).load() }
    }

    fun getMyFavorites() {
        if (!hasNext) return
        if (currentPage == 1) dataLoading.value = true
        launch { runGetMyFavorites() }
    }

    fun getMe() {
        dataLoading.value = true
        launch { runGetMe() }
    }

    fun getMySubscription(userId: Int) {
        dataLoading.value = true
        launch { MySubscriptionLoader(this@LoadViewModel, userId).load() }
    }

    fun addToFavorites(videoId: Int) {
        dataLoading.value = true
        launch {
            // The repository call runs on Dispatchers.IO, and the rest of the block resumes on
            // launch's own context, where the LiveData values are set.
            val result = withContext(Dispatchers.IO) {
                repository.addToFavorites(videoId)
            }
            // dataLoading is cleared before the result is checked, so it drops on both success and
            // error.
            dataLoading.value = false
            when (result) {
                is Result.Success -> favoritesResponse.value = true
                is Result.Error -> error.value = result.exception
            }
        }
    }

    fun addProfile(name: String, level: String?) {
        dataLoading.value = true
        launch {
            // On success, dataLoading stays true and getMyProfiles starts the follow-up request;
            // only the error branch clears it here.
            when (val result = withContext(Dispatchers.IO) {
                repository.addProfile(name, level)
            }) {
                is Result.Success -> getMyProfiles()
                is Result.Error -> {
                    dataLoading.value = false
                    error.value = result.exception
                }
            }
        }
    }

    /**
     * Reached only from the success branch of addProfile.
     */
    private fun getMyProfiles() {
        launch { MyProfilesLoader(this@LoadViewModel).load() }
    }
}
