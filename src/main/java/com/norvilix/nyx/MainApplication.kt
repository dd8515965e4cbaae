/*
 * Application entry point. It gives WorkManager a configuration that uses the Hilt worker factory,
 * serves NyxPackage to React Native and enqueues the background workers at start. While the
 * foreground service flag is on, it also starts and binds the tracking service. The bound flag
 * lets bindService and unbindService be called repeatedly without binding twice.
 */
package com.norvilix.nyx

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.norvilix.nyx.RiseHealthKit.ForegroundTrackingService
import com.norvilix.nyx.RiseHealthKit.RiseWorkerManager
import com.norvilix.nyx.RiseHealthKit.isForegroundServiceEnabled
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp(Application::class)
class MainApplication : Hilt_MainApplication(), ReactApplication, Configuration.Provider {

  @Inject lateinit var workerFactory: HiltWorkerFactory

  @Inject lateinit var riseWorkerManager: RiseWorkerManager

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(NyxPackage())
  }

  /**
   * Built anew on each read. It needs workerFactory, which is injected only once super.onCreate
   * has run.
   */
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

  private var bound = false

  /**
   * Both callbacks are empty: the binding is held only so the service stays created, and the
   * IBinder it returns is never used.
   */
  private val trackingConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
    override fun onServiceDisconnected(name: ComponentName?) {}
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
    riseWorkerManager.startWorkers(this)
    if (isForegroundServiceEnabled(this)) {
      bindService()
    }
  }

  /** Starts and binds the foreground tracking service; a second call while bound does nothing. */
  fun bindService() {
    if (bound) return
    val intent = Intent(this, ForegroundTrackingService::class.java)
    ContextCompat.startForegroundService(this, intent)
    // When binding fails, the flag stays false, so a later call starts and binds again.
    bound = bindService(intent, trackingConnection, Context.BIND_AUTO_CREATE)
  }

  /** Unbinds and stops the foreground tracking service; safe when nothing is bound. */
  fun unbindService() {
    if (bound) {
      unbindService(trackingConnection)
      bound = false
    }
    // Runs even when nothing is bound, so a service that was started but not bound is stopped too.
    stopService(Intent(this, ForegroundTrackingService::class.java))
  }

  companion object {
    lateinit var instance: MainApplication
  }
}
