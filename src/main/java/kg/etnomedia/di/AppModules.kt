/*
 * Declares the Koin graph: one Retrofit-built EtnomediaApi kept as a singleton, two repositories
 * each built once, and two view models created per owner. Every get() resolves a constructor
 * argument by its type from these definitions.
 */
package kg.etnomedia.di

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kg.etnomedia.network.EtnomediaApi
import kg.etnomedia.repositories.AuthRepository
import kg.etnomedia.repositories.BaseRepository
import kg.etnomedia.ui.auth.AuthViewModel
import kg.etnomedia.ui.load.LoadViewModel
import kg.etnomedia.utils.Constants
import okhttp3.OkHttpClient
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val appModules = listOf(
    module {
        single {
            // A plain OkHttpClient with default settings, and Gson to map JSON bodies to the API's
            // types.
            Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .client(OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                // The service's calls return Deferred.
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
                .create(EtnomediaApi::class.java)
        }
        single { BaseRepository(get()) }
        single { AuthRepository(get()) }
        // viewModel ties each instance to the ViewModelStore of the owner that requests it.
        viewModel { LoadViewModel(get()) }
        viewModel { AuthViewModel(get()) }
    }
)
