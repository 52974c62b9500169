package com.lanvetro

import android.app.Application
import com.lanvetro.storage.AppDatabase
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application entry point. Annotated with [HiltAndroidApp] to bootstrap
 * the Hilt dependency graph. Also responsible for warming up the database
 * open-helper on a background thread so the first real UI-thread database call
 * does not have to open it.
 */
@HiltAndroidApp(Application::class)
class OTPPhoneApp : Hilt_OTPPhoneApp() {

    override fun onCreate() {
        super.onCreate()
        // Database warm-up. runCatching around the launched coroutine body;
        // an exception here must not propagate out of the warmup scope and
        // take down the process.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            runCatching {
                // The database is looked up through this entry point inside the coroutine, so
                // graph access and opening both stay on the IO dispatcher.
                val entryPoint = EntryPointAccessors.fromApplication(
                    this@OTPPhoneApp,
                    WarmupEntryPoint::class.java,
                )
                // Reading writableDatabase forces the helper to create or migrate the database
                // file now; the returned handle is discarded.
                entryPoint.appDatabase().openHelper.writableDatabase
            }
        }
    }

    /**
     * Exposes the app-wide [AppDatabase] to the warmup coroutine.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WarmupEntryPoint {
        fun appDatabase(): AppDatabase
    }
}
