/*
 * Rings a wake alarm as a foreground service: a fire intent carries the sound, volume, haptics and
 * ramp settings, and a stop intent, usually sent by the notification's Dismiss action, ends it. On
 * fire, the service goes to the foreground, starts MediaPlayer and optionally vibration, and
 * publishes its state through the companion fields. With a ramp, a main-looper Handler raises the
 * volume every tick, and the last tick swaps the rising vibration waveform for the repeating
 * full-strength pattern. Teardown cancels the ramp, the vibration and the player, in both
 * stopAlarm and onDestroy.
 */
package com.norvilix.nyx.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.norvilix.nyx.R

/**
 * Foreground service that owns the lifecycle of a triggered wake alarm:
 *
 *   - Plays the alarm sound via [MediaPlayer], optionally ramping the volume up
 *   - Runs the haptic buzz pattern via [Vibrator]
 *   - Shows a persistent alarm notification with a Dismiss action
 *   - Tears down on [ACTION_STOP_ALARM]
 *
 * Does nothing unless an [ACTION_FIRE_ALARM] intent explicitly asks it to.
 */
class WakeAlarmService : Service() {

  /**
   * Null whenever no alarm is sounding; releasePlayer is the only place that clears it.
   */
  private var mediaPlayer: MediaPlayer? = null
  private var vibrator: Vibrator? = null

  override fun onCreate() {
    super.onCreate()
    ensureNotificationChannel()
  }

  /**
   * Intents with any other action, or a null intent, fall through and change nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_FIRE_ALARM -> {
        // Missing extras become empty strings, so a missing sound id falls back to the default
        // alarm sound in resolveSoundUri.
        val scheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID).orEmpty()
        val soundId = intent.getStringExtra(EXTRA_SOUND_ID).orEmpty()
        val hapticsEnabled = intent.getBooleanExtra(EXTRA_HAPTICS_ENABLED, true)
        // Out-of-range volumes are clamped, so 1.5 plays at 1.0 and -0.2 plays at 0.
        val volume = intent.getDoubleExtra(EXTRA_VOLUME, 1.0).toFloat().coerceIn(0f, 1f)
        val rampUpMinutes = intent.getIntExtra(EXTRA_RAMP_UP_MINUTES, 0)

        // Kept in a field because the final ramp tick reads it later to decide whether to restart
        // vibration.
        this.hapticsEnabled = hapticsEnabled
        // A second fire replaces the first alarm's ramp ticks and vibration too, not only its sound.
        cancelVolumeRamp()
        vibrator?.cancel()

        // Called before any sound starts, so the service is already in the foreground with its
        // media-playback type while the alarm plays.
        ServiceCompat.startForeground(
          this,
          NOTIFICATION_ID,
          buildNotification(scheduleId),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )

        playAlarmSound(soundId, volume, rampUpMinutes)

        if (hapticsEnabled) {
          startVibration(rampUpMinutes)
        }

        // Time at which the alarm reaches full volume (end of the ramp).
        playingWakeTimeMs = System.currentTimeMillis() + rampUpMinutes * 60_000L
        // Only set after playback starts, so if prepare or setDataSource throws, isPlaying stays
        // false.
        isPlaying = true
      }
      ACTION_STOP_ALARM -> stopAlarm()
    }
    // Don't restart the service if the system kills it.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Repeats stopAlarm's teardown so that sound, vibration and ramp ticks also stop when the
   * service is destroyed without a stop intent.
   */
  override fun onDestroy() {
    super.onDestroy()
    cancelVolumeRamp()
    vibrator?.cancel()
    vibrator = null
    releasePlayer()
    isPlaying = false
    playingWakeTimeMs = 0L
  }

  /**
   * Play [soundId] via [MediaPlayer], restarting it on completion at the current
   * volume so it keeps ringing until dismissed. When a ramp is requested, volume
   * starts silent and rises over [rampUpMinutes]; otherwise it is set to
   * [targetVolume] up front.
   */
  private fun playAlarmSound(soundId: String, targetVolume: Float, rampUpMinutes: Int) {
    // Releases any player left from an earlier fire, so a second fire intent replaces the sound
    // instead of layering it.
    releasePlayer()

    currentPlayerVolume = if (rampUpMinutes > 0) 0f else targetVolume
    val uri = resolveSoundUri(soundId)

    mediaPlayer = MediaPlayer().apply {
      setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      setDataSource(applicationContext, uri)
      // The player isn't set to loop; each completion restarts it at currentPlayerVolume, so a
      // restart mid-ramp keeps the latest ramped level instead of jumping.
      setOnCompletionListener { player ->
        player.setVolume(currentPlayerVolume, currentPlayerVolume)
        player.start()
      }
      // Synchronous prepare, so setVolume and start can follow directly.
      prepare()
      setVolume(currentPlayerVolume, currentPlayerVolume)
      start()
    }
    if (rampUpMinutes > 0) {
      startVolumeRamp(targetVolume, rampUpMinutes * 60_000L)
    }
  }

  /**
   * Non-null only while a ramp is running; both the final tick and cancelVolumeRamp clear it.
   */
  private var volumeRampHandler: android.os.Handler? = null
  private var targetVolume: Float = 1f
  private var rampDurationMs: Long = 0
  private var rampStartMs: Long = 0
  // Last volume pushed to the player; re-applied when the sound restarts on completion.
  private var currentPlayerVolume: Float = 1f

  // The ramp is a quadratic ease-in: volume = (elapsed/total)² × target,
  // applied every RAMP_TICK_MS until the ramp duration has passed.
  private fun startVolumeRamp(target: Float, durationMs: Long) {
    targetVolume = target
    rampDurationMs = durationMs
    rampStartMs = System.currentTimeMillis()
    // Ticks run on the main looper, the same thread as the service callbacks, so the ramp fields
    // are shared without locking.
    volumeRampHandler = android.os.Handler(android.os.Looper.getMainLooper())
    scheduleRampTick()
  }

  private fun scheduleRampTick() {
    volumeRampHandler?.postDelayed({
      val elapsed = System.currentTimeMillis() - rampStartMs
      // The last tick snaps to the exact target and may come up to one RAMP_TICK_MS after the ramp
      // ends.
      if (elapsed >= rampDurationMs) {
        currentPlayerVolume = targetVolume
        mediaPlayer?.setVolume(targetVolume, targetVolume)
        if (hapticsEnabled) restartVibrationAtFullAmplitude()
        volumeRampHandler = null
        return@postDelayed
      }
      // Example: target 0.8, 10-minute ramp, 5 minutes elapsed gives progress 0.5 and volume 0.8 ×
      // 0.25 = 0.2.
      val progress = elapsed.toFloat() / rampDurationMs
      currentPlayerVolume = targetVolume * progress * progress
      mediaPlayer?.setVolume(currentPlayerVolume, currentPlayerVolume)
      scheduleRampTick()
    }, RAMP_TICK_MS)
  }

  /**
   * Removes every pending tick, so no later tick can raise the volume or restart vibration after
   * teardown.
   */
  private fun cancelVolumeRamp() {
    volumeRampHandler?.removeCallbacksAndMessages(null)
    volumeRampHandler = null
  }

  private fun resolveSoundUri(soundId: String): Uri {
    if (soundId.isEmpty() || soundId == "default") {
      return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    }
    // Resource names can't contain hyphens, so "user-uploaded" maps to
    // res/raw/user_uploaded.
    val resourceName = soundId.replace('-', '_').lowercase()
    // getIdentifier returns 0 when no raw resource has that name, so unknown ids fall through to
    // the default alarm sound. Example: "Ocean-Waves" becomes "ocean_waves".
    val resId = resources.getIdentifier(resourceName, "raw", packageName)
    if (resId != 0) {
      return Uri.parse("android.resource://$packageName/$resId")
    }
    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
  }

  /**
   * Written on each fire intent and read by the final ramp tick.
   */
  private var hapticsEnabled = false

  /**
   * Start the alarm buzz. When [rampUpMinutes] > 0 the vibration amplitude rises
   * over the ramp; full amplitude from the start otherwise.
   */
  private fun startVibration(rampUpMinutes: Int) {
    // Android 12 and later reach the vibrator through VibratorManager; older releases use the
    // deprecated VIBRATOR_SERVICE.
    vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val mgr = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
      mgr.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    // Ramp: one-shot rising waveform. Otherwise: repeating full-amplitude pattern.
    val effect = if (rampUpMinutes > 0) {
      buildRampVibrationEffect(rampUpMinutes)
    } else {
      // Repeat index 0 loops the 1s-on/500ms-off pattern until cancel is called.
      VibrationEffect.createWaveform(longArrayOf(1000, 500), intArrayOf(255, 0), 0)
    }
    vibrator?.vibrate(effect)
  }

  // One period = 1 500ms (1s on + 500ms off); the on-amplitude rises
  // quadratically across the ramp.
  private fun buildRampVibrationEffect(rampUpMinutes: Int): VibrationEffect {
    val periodMs = 1500L
    // Each minute holds exactly 40 periods, so the waveform lasts exactly the ramp. Example: 10
    // minutes gives 400 periods and 800 timing entries.
    val totalPeriods = (rampUpMinutes * 60_000L / periodMs).toInt().coerceAtLeast(1)
    val timings = LongArray(totalPeriods * 2)
    val amplitudes = IntArray(totalPeriods * 2)

    for (i in 0 until totalPeriods) {
      val t = (i + 1).toFloat() / totalPeriods
      // The lower bound keeps early pulses felt: with 400 periods the first computes 255/160000,
      // which truncates to 0 and is raised to 1, and the last reaches 255.
      val amp = (t * t * 255).toInt().coerceIn(1, 255)
      timings[i * 2] = 1000     // ON duration
      amplitudes[i * 2] = amp
      timings[i * 2 + 1] = 500  // OFF duration
      amplitudes[i * 2 + 1] = 0
    }

    // Repeat index -1 plays the waveform once, so the final ramp tick's restart takes over from
    // there.
    return VibrationEffect.createWaveform(timings, amplitudes, -1)
  }

  /**
   * Switch to the repeating full-amplitude pattern once the ramp completes.
   */
  private fun restartVibrationAtFullAmplitude() {
    // Cancels the one-shot ramp waveform before starting the endless pattern, so the two don't
    // overlap.
    vibrator?.cancel()
    vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(1000, 500), intArrayOf(255, 0), 0))
  }

  private fun stopAlarm() {
    // Clear the playing state first so it holds even if the teardown below throws.
    isPlaying = false
    playingWakeTimeMs = 0L
    // The ramp is canceled before the vibrator is cleared, so no pending tick can restart
    // vibration during teardown.
    cancelVolumeRamp()
    vibrator?.cancel()
    vibrator = null
    releasePlayer()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * A no-op when no player exists.
   */
  private fun releasePlayer() {
    mediaPlayer?.stop()
    mediaPlayer?.release()
    mediaPlayer = null
  }

  /**
   * scheduleId only travels in the intents' extras; the notification text is fixed.
   */
  private fun buildNotification(scheduleId: String): Notification {
    val stopIntent = Intent(this, WakeAlarmService::class.java).apply {
      action = ACTION_STOP_ALARM
      putExtra(EXTRA_SCHEDULE_ID, scheduleId)
    }
    // Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT replaces
    // their extras with the latest scheduleId.
    val stopPending = PendingIntent.getService(
      this,
      0,
      stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // Uses the activity's class name, resolved at runtime, as the full-screen target.
    val openIntent = Intent(this, Class.forName("com.norvilix.nyx.MainActivity")).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra(EXTRA_SCHEDULE_ID, scheduleId)
    }
    val openPending = PendingIntent.getActivity(
      this,
      1,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_rise)
      .setContentTitle("Rise — Time to wake up")
      .setContentText("Tap Dismiss to stop your alarm")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setFullScreenIntent(openPending, true)
      .addAction(0, "Dismiss", stopPending)
      .setOngoing(true)
      .setAutoCancel(false)
      .build()
  }

  /**
   * Runs on every onCreate; re-creating a channel with an existing id doesn't reset settings the
   * user has changed.
   */
  private fun ensureNotificationChannel() {
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Wake Alarm",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Rise wake-up alarm"
      setBypassDnd(true)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
  }

  companion object {
    const val CHANNEL_ID = "wake_alarm_channel"

    const val ACTION_FIRE_ALARM = "com.norvilix.nyx.alarm.FIRE_ALARM"
    const val ACTION_STOP_ALARM = "com.norvilix.nyx.alarm.STOP_ALARM"

    const val EXTRA_SCHEDULE_ID = "schedule_id"
    const val EXTRA_SOUND_ID = "sound_id"
    const val EXTRA_HAPTICS_ENABLED = "haptics_enabled"
    const val EXTRA_VOLUME = "volume"
    const val EXTRA_RAMP_UP_MINUTES = "ramp_up_minutes"

    private const val NOTIFICATION_ID = 4242

    // Interval between volume ramp updates.
    private const val RAMP_TICK_MS = 10_000L

    // `@Volatile` so reads from other threads see fresh values without a lock.
    @Volatile
    var isPlaying: Boolean = false
      /**
       * Only the service writes these; other code can only read them.
       */
      private set

    // Time the alarm reaches full volume (start time plus ramp); 0 when not playing.
    @Volatile
    var playingWakeTimeMs: Long = 0L
      private set
  }
}
