package com.norvilix.nyx.RiseHealthKit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.norvilix.nyx.R
import com.norvilix.nyx.RiseHealthKit.receiver.BatteryStatusReceiver
import com.norvilix.nyx.RiseHealthKit.receiver.UserActivityReceiver

/**
 * Foreground service started and bound by MainApplication.bindService() while the foreground
 * service flag is on. Screen on/off and battery changes only reach receivers registered at run
 * time, so it holds those registrations for as long as it runs.
 */
class ForegroundTrackingService : Service() {

  private val binder = Binder()

  private val userActivityReceiver = UserActivityReceiver()

  override fun onCreate() {
    super.onCreate()
    registerReceiver(userActivityReceiver, IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_ON)
      addAction(Intent.ACTION_SCREEN_OFF)
    })
    BatteryStatusReceiver.registerReceiver(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Started with startForegroundService, which requires startForeground on every start.
    startInForeground()
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder = binder

  override fun onDestroy() {
    unregisterReceiver(userActivityReceiver)
    BatteryStatusReceiver.unregisterReceiver(this)
    super.onDestroy()
  }

  private fun startInForeground() {
    val channel = NotificationChannel(CHANNEL_ID, "Sleep tracking", NotificationManager.IMPORTANCE_LOW)
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_rise)
      .setContentTitle("Sleep tracking is on")
      .setContentText("Screen and battery activity help detect your sleep")
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .build()

    // The manifest declares type dataSync; from API 29 the type passed here must match it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  companion object {
    const val CHANNEL_ID = "foreground_tracking_channel"
    private const val NOTIFICATION_ID = 4343
  }
}
