package com.norvilix.nyx.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.norvilix.nyx.R

/**
 * Foreground service holding the media notification of the relaxation audio. The audio itself
 * plays in JS: the service only shows what RelaxationMediaNotificationBridge sends (title, artist,
 * duration, position, playing state) and reports the notification's button presses through
 * [actionListener] as "play", "pause" or "stop".
 */
class RelaxationAudioService : Service() {

    // Kept between intents: an update that leaves a key out keeps the earlier value.
    private var artist: String? = null
    private var durationMs = 0L
    private var positionMs = 0L

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, "Relaxation audio", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Both come through startForegroundService, so both must go to the foreground.
            ACTION_START, ACTION_UPDATE -> ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(intent),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
            ACTION_PRESS -> intent.getStringExtra(EXTRA_PRESSED)?.let { actionListener?.invoke(it) }
            ACTION_STOP -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(intent: Intent): Notification {
        if (intent.hasExtra("artist")) artist = intent.getStringExtra("artist")
        if (intent.hasExtra("durationMs")) durationMs = intent.getLongExtra("durationMs", 0L)
        if (intent.hasExtra("positionMs")) positionMs = intent.getLongExtra("positionMs", 0L)
        val isPlaying = intent.getBooleanExtra("isPlaying", true)

        val playPause = if (isPlaying) {
            action(R.drawable.ic_media_pause, "Pause", "pause")
        } else {
            action(R.drawable.ic_media_play, "Play", "play")
        }
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_rise)
            .setLargeIcon(Icon.createWithResource(this, R.drawable.relaxation_artwork))
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(artist)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(isPlaying)
            .addAction(playPause)
            .addAction(action(R.drawable.ic_media_stop, "Stop", "stop"))
            .setStyle(Notification.MediaStyle().setShowActionsInCompactView(0, 1))
        // Progress in whole seconds.
        if (durationMs > 0) {
            builder.setProgress((durationMs / 1000).toInt(), (positionMs / 1000).toInt(), false)
        }
        return builder.build()
    }

    /** A button that sends [name] back to this service, which reports it to the listener. */
    private fun action(icon: Int, title: String, name: String): Notification.Action {
        val press = Intent(this, RelaxationAudioService::class.java)
            .setAction(ACTION_PRESS)
            .putExtra(EXTRA_PRESSED, name)
        val pending = PendingIntent.getService(
            this,
            name.hashCode(),
            press,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(Icon.createWithResource(this, icon), title, pending).build()
    }

    companion object {
        const val ACTION_START = "com.norvilix.nyx.audio.START"
        const val ACTION_UPDATE = "com.norvilix.nyx.audio.UPDATE"
        const val ACTION_STOP = "com.norvilix.nyx.audio.STOP"
        const val ACTION_PRESS = "com.norvilix.nyx.audio.PRESS"
        const val EXTRA_PRESSED = "action"

        const val CHANNEL_ID = "relaxation_audio_channel"
        private const val NOTIFICATION_ID = 4444

        // Set by the bridge; called with the name of each pressed button.
        @Volatile
        var actionListener: ((String) -> Unit)? = null
    }
}
