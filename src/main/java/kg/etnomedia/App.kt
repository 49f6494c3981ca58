/*
 * Sets up process-wide state when the application starts: the companion's context is set first,
 * then Prefs is initialized with it, then Koin starts with appModules, then Facebook app events
 * are activated.
 */
package kg.etnomedia

import android.app.Application
import android.content.Context
import com.facebook.appevents.AppEventsLogger
import kg.etnomedia.di.appModules
import kg.etnomedia.utils.Prefs
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

open class App : Application() {
    companion object {
        // The running app, the one that set context.
        val instance: App get() = context as App
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()

        context = this

        Prefs().init(context)
        initKoin()
        AppEventsLogger.activateApp(this)
    }

    fun initKoin() {
        // Stopping first lets initKoin be called again to replace a running Koin container, since
        // a second startKoin would otherwise fail.
        stopKoin()
        startKoin {
            androidContext(this@App)
            modules(appModules)
        }
    }
}
